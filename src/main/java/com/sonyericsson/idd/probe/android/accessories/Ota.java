/*
 * Defines a lite Protocol Buffers message, OTAStatus, that records one update outcome: five
 * required strings and one required int64 time value. It is built or parsed through its nested
 * Builder, which fills one private OTAStatus instance field by field and then hands that same
 * instance out. The Builder's mergeFrom(CodedInputStream, ...) decodes the wire format by tag
 * number, and writeTo/getSerializedSize encode it the same way. Reading fails unless every field
 * is present. A shared, empty default instance serves as the starting point for clear calls and as
 * the short-circuit case when merging.
 */
package com.sonyericsson.idd.probe.android.accessories;

public final class Ota {
  private Ota() {}
  /**
   * Has an empty body, so passing a registry adds nothing to it.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }
  /**
   * Instances returned by a builder are not changed afterwards, which the size cache below depends
   * on.
   */
  public static final class OTAStatus extends
      com.google.protobuf.GeneratedMessageLite {
    // Use OTAStatus.newBuilder() to construct.
    private OTAStatus() {
      initFields();
    }
    /**
     * Leaves initFields() uncalled; only the static initializer uses this form, for the default
     * instance.
     */
    private OTAStatus(boolean noInit) {}
    
    /**
     * Set once in the static block below. All of its presence flags are false, so isInitialized()
     * is false for it.
     */
    private static final OTAStatus defaultInstance;
    public static OTAStatus getDefaultInstance() {
      return defaultInstance;
    }
    
    public OTAStatus getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    // required string deviceName = 1;
    public static final int DEVICE_NAME_FIELD_NUMBER = 1;
    /**
     * Each field pairs a value with a presence flag. Only the flag decides whether the field is
     * counted, written or copied, not the value itself.
     */
    private boolean hasDeviceName;
    private java.lang.String deviceName_ = "";
    public boolean hasDeviceName() { return hasDeviceName; }
    public java.lang.String getDeviceName() { return deviceName_; }
    
    // required string macAddress = 2;
    public static final int MAC_ADDRESS_FIELD_NUMBER = 2;
    private boolean hasMacAddress;
    private java.lang.String macAddress_ = "";
    public boolean hasMacAddress() { return hasMacAddress; }
    public java.lang.String getMacAddress() { return macAddress_; }
    
    // required string fwVersionOld = 3;
    public static final int FW_VERSION_OLD_FIELD_NUMBER = 3;
    private boolean hasFwVersionOld;
    private java.lang.String fwVersionOld_ = "";
    public boolean hasFwVersionOld() { return hasFwVersionOld; }
    public java.lang.String getFwVersionOld() { return fwVersionOld_; }
    
    // required string fwVersionNew = 4;
    public static final int FW_VERSION_NEW_FIELD_NUMBER = 4;
    private boolean hasFwVersionNew;
    private java.lang.String fwVersionNew_ = "";
    public boolean hasFwVersionNew() { return hasFwVersionNew; }
    public java.lang.String getFwVersionNew() { return fwVersionNew_; }
    
    // required string updateResult = 5;
    public static final int UPDATE_RESULT_FIELD_NUMBER = 5;
    private boolean hasUpdateResult;
    private java.lang.String updateResult_ = "";
    public boolean hasUpdateResult() { return hasUpdateResult; }
    public java.lang.String getUpdateResult() { return updateResult_; }
    
    // required int64 currentTime = 6;
    public static final int CURRENT_TIME_FIELD_NUMBER = 6;
    private boolean hasCurrentTime;
    private long currentTime_ = 0L;
    public boolean hasCurrentTime() { return hasCurrentTime; }
    public long getCurrentTime() { return currentTime_; }
    
    private void initFields() {
    }
    /**
     * Checks the six required fields in declaration order and returns false at the first one that
     * is missing. A message needs every flag set to pass.
     */
    public final boolean isInitialized() {
      if (!hasDeviceName) return false;
      if (!hasMacAddress) return false;
      if (!hasFwVersionOld) return false;
      if (!hasFwVersionNew) return false;
      if (!hasUpdateResult) return false;
      if (!hasCurrentTime) return false;
      return true;
    }
    
    /**
     * Emits only present fields, in ascending field-number order, each with its own tag. A field
     * that was never set takes no bytes.
     */
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Fills the size cache before any bytes are written. The returned value is not used here.
      getSerializedSize();
      if (hasDeviceName()) {
        output.writeString(1, getDeviceName());
      }
      if (hasMacAddress()) {
        output.writeString(2, getMacAddress());
      }
      if (hasFwVersionOld()) {
        output.writeString(3, getFwVersionOld());
      }
      if (hasFwVersionNew()) {
        output.writeString(4, getFwVersionNew());
      }
      if (hasUpdateResult()) {
        output.writeString(5, getUpdateResult());
      }
      if (hasCurrentTime()) {
        output.writeInt64(6, getCurrentTime());
      }
    }
    
    /**
     * A value of -1 means the size has not been computed yet. Any real size, including 0 for a
     * message with no fields set, is cached as is.
     */
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      // Returns the cached total on every later call, so the fields must not change after the
      // first call.
      if (size != -1) return size;
    
      size = 0;
      if (hasDeviceName()) {
        // Each string costs one tag byte, a varint length and the UTF-8 bytes: a deviceName of
        // "abc" adds 1 + 1 + 3 = 5.
        size += com.google.protobuf.CodedOutputStream
          .computeStringSize(1, getDeviceName());
      }
      if (hasMacAddress()) {
        size += com.google.protobuf.CodedOutputStream
          .computeStringSize(2, getMacAddress());
      }
      if (hasFwVersionOld()) {
        size += com.google.protobuf.CodedOutputStream
          .computeStringSize(3, getFwVersionOld());
      }
      if (hasFwVersionNew()) {
        size += com.google.protobuf.CodedOutputStream
          .computeStringSize(4, getFwVersionNew());
      }
      if (hasUpdateResult()) {
        size += com.google.protobuf.CodedOutputStream
          .computeStringSize(5, getUpdateResult());
      }
      if (hasCurrentTime()) {
        // Int64 values are varints, so currentTime 1000 adds 1 tag byte + 2 value bytes = 3. A
        // negative value always takes 10 value bytes.
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(6, getCurrentTime());
      }
      // Stored on the message itself, so a later writeTo on the same instance reuses it.
      memoizedSerializedSize = size;
      return size;
    }
    
    /**
     * Every parseFrom overload creates a new builder, merges the whole input and then calls
     * buildParsed(). A message that is missing any required field causes an
     * InvalidProtocolBufferException instead of a partial result.
     */
    public static com.sonyericsson.idd.probe.android.accessories.Ota.OTAStatus parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static com.sonyericsson.idd.probe.android.accessories.Ota.OTAStatus parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static com.sonyericsson.idd.probe.android.accessories.Ota.OTAStatus parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static com.sonyericsson.idd.probe.android.accessories.Ota.OTAStatus parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static com.sonyericsson.idd.probe.android.accessories.Ota.OTAStatus parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static com.sonyericsson.idd.probe.android.accessories.Ota.OTAStatus parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    /**
     * Reads a varint length prefix followed by that many bytes. It returns null rather than
     * throwing when mergeDelimitedFrom reports that the stream ended before a message began.
     */
    public static com.sonyericsson.idd.probe.android.accessories.Ota.OTAStatus parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static com.sonyericsson.idd.probe.android.accessories.Ota.OTAStatus parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input, extensionRegistry)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static com.sonyericsson.idd.probe.android.accessories.Ota.OTAStatus parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static com.sonyericsson.idd.probe.android.accessories.Ota.OTAStatus parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    
    /**
     * Each builder starts with its own new, empty message instance. It never shares the default
     * instance.
     */
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Copies only the fields that are present in the prototype into a new builder.
     */
    public static Builder newBuilder(com.sonyericsson.idd.probe.android.accessories.Ota.OTAStatus prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    /**
     * Holds exactly one mutable OTAStatus. Building hands that object over and leaves result null,
     * so the builder is spent after any build call.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          com.sonyericsson.idd.probe.android.accessories.Ota.OTAStatus, Builder> {
      /**
       * Becomes null once buildPartial() returns. clear() and buildPartial() check for this and
       * throw IllegalStateException.
       */
      private com.sonyericsson.idd.probe.android.accessories.Ota.OTAStatus result;
      
      // Construct using com.sonyericsson.idd.probe.android.accessories.Ota.OTAStatus.newBuilder()
      private Builder() {}
      
      private static Builder create() {
        Builder builder = new Builder();
        builder.result = new com.sonyericsson.idd.probe.android.accessories.Ota.OTAStatus();
        return builder;
      }
      
      protected com.sonyericsson.idd.probe.android.accessories.Ota.OTAStatus internalGetResult() {
        return result;
      }
      
      /**
       * Discards all fields by swapping in a new instance rather than resetting each flag.
       */
      public Builder clear() {
        if (result == null) {
          throw new IllegalStateException(
            "Cannot call clear() after build().");
        }
        result = new com.sonyericsson.idd.probe.android.accessories.Ota.OTAStatus();
        return this;
      }
      
      /**
       * Gives an independent builder by merging a copy of the present fields into a new instance.
       */
      public Builder clone() {
        return create().mergeFrom(result);
      }
      
      public com.sonyericsson.idd.probe.android.accessories.Ota.OTAStatus getDefaultInstanceForType() {
        return com.sonyericsson.idd.probe.android.accessories.Ota.OTAStatus.getDefaultInstance();
      }
      
      public boolean isInitialized() {
        return result.isInitialized();
      }
      /**
       * Throws an UninitializedMessageException when any required field is unset. The result !=
       * null guard lets buildPartial() report a second build as an IllegalStateException instead.
       */
      public com.sonyericsson.idd.probe.android.accessories.Ota.OTAStatus build() {
        if (result != null && !isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return buildPartial();
      }
      
      /**
       * Used only by the parse methods. It turns the missing-field error into the checked
       * InvalidProtocolBufferException those methods declare.
       */
      private com.sonyericsson.idd.probe.android.accessories.Ota.OTAStatus buildParsed()
          throws com.google.protobuf.InvalidProtocolBufferException {
        if (!isInitialized()) {
          throw newUninitializedMessageException(
            result).asInvalidProtocolBufferException();
        }
        return buildPartial();
      }
      
      /**
       * Returns the builder's own instance without copying it and without checking required
       * fields, then clears result so that later edits cannot change the returned message.
       */
      public com.sonyericsson.idd.probe.android.accessories.Ota.OTAStatus buildPartial() {
        if (result == null) {
          throw new IllegalStateException(
            "build() has already been called on this Builder.");
        }
        com.sonyericsson.idd.probe.android.accessories.Ota.OTAStatus returnMe = result;
        result = null;
        return returnMe;
      }
      
      /**
       * Each present field in other overwrites the same field here. Fields absent in other are
       * left untouched, so merging twice with the same source gives the same result.
       */
      public Builder mergeFrom(com.sonyericsson.idd.probe.android.accessories.Ota.OTAStatus other) {
        // Compares by reference. Only the shared default instance is skipped early, and since it
        // has no fields set, the checks below would change nothing anyway.
        if (other == com.sonyericsson.idd.probe.android.accessories.Ota.OTAStatus.getDefaultInstance()) return this;
        if (other.hasDeviceName()) {
          setDeviceName(other.getDeviceName());
        }
        if (other.hasMacAddress()) {
          setMacAddress(other.getMacAddress());
        }
        if (other.hasFwVersionOld()) {
          setFwVersionOld(other.getFwVersionOld());
        }
        if (other.hasFwVersionNew()) {
          setFwVersionNew(other.getFwVersionNew());
        }
        if (other.hasUpdateResult()) {
          setUpdateResult(other.getUpdateResult());
        }
        if (other.hasCurrentTime()) {
          setCurrentTime(other.getCurrentTime());
        }
        return this;
      }
      
      /**
       * Loops over tags until the input ends. A repeated field number replaces the earlier value,
       * so the last occurrence wins.
       */
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            // readTag() returns 0 at the end of input, which ends the merge normally.
            case 0:
              
              return this;
            default: {
              // Skips fields with numbers this message does not know. A false return means an
              // end-group tag was read, which also stops the merge.
              if (!parseUnknownField(input, extensionRegistry, tag)) {
                
                return this;
              }
              break;
            }
            // A tag is the field number shifted left by three bits, OR'd with the wire type. Field
            // 1 as a length-delimited string (type 2) gives 1*8+2 = 10, and likewise 18, 26, 34
            // and 42 for fields 2 to 5.
            case 10: {
              setDeviceName(input.readString());
              break;
            }
            case 18: {
              setMacAddress(input.readString());
              break;
            }
            case 26: {
              setFwVersionOld(input.readString());
              break;
            }
            case 34: {
              setFwVersionNew(input.readString());
              break;
            }
            case 42: {
              setUpdateResult(input.readString());
              break;
            }
            // Field 6 uses the varint wire type 0, so its tag is 6*8+0 = 48.
            case 48: {
              setCurrentTime(input.readInt64());
              break;
            }
          }
        }
      }
      
      
      // required string deviceName = 1;
      public boolean hasDeviceName() {
        return result.hasDeviceName();
      }
      public java.lang.String getDeviceName() {
        return result.getDeviceName();
      }
      /**
       * Rejects null with a NullPointerException. Any other string, whatever its content, marks
       * the field present.
       */
      public Builder setDeviceName(java.lang.String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  result.hasDeviceName = true;
        result.deviceName_ = value;
        return this;
      }
      /**
       * Lowers the presence flag and restores the default instance's value, so the field is no
       * longer written or counted. isInitialized() then fails until it is set again.
       */
      public Builder clearDeviceName() {
        result.hasDeviceName = false;
        result.deviceName_ = getDefaultInstance().getDeviceName();
        return this;
      }
      
      // required string macAddress = 2;
      public boolean hasMacAddress() {
        return result.hasMacAddress();
      }
      public java.lang.String getMacAddress() {
        return result.getMacAddress();
      }
      public Builder setMacAddress(java.lang.String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  result.hasMacAddress = true;
        result.macAddress_ = value;
        return this;
      }
      public Builder clearMacAddress() {
        result.hasMacAddress = false;
        result.macAddress_ = getDefaultInstance().getMacAddress();
        return this;
      }
      
      // required string fwVersionOld = 3;
      public boolean hasFwVersionOld() {
        return result.hasFwVersionOld();
      }
      public java.lang.String getFwVersionOld() {
        return result.getFwVersionOld();
      }
      public Builder setFwVersionOld(java.lang.String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  result.hasFwVersionOld = true;
        result.fwVersionOld_ = value;
        return this;
      }
      public Builder clearFwVersionOld() {
        result.hasFwVersionOld = false;
        result.fwVersionOld_ = getDefaultInstance().getFwVersionOld();
        return this;
      }
      
      // required string fwVersionNew = 4;
      public boolean hasFwVersionNew() {
        return result.hasFwVersionNew();
      }
      public java.lang.String getFwVersionNew() {
        return result.getFwVersionNew();
      }
      public Builder setFwVersionNew(java.lang.String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  result.hasFwVersionNew = true;
        result.fwVersionNew_ = value;
        return this;
      }
      public Builder clearFwVersionNew() {
        result.hasFwVersionNew = false;
        result.fwVersionNew_ = getDefaultInstance().getFwVersionNew();
        return this;
      }
      
      // required string updateResult = 5;
      public boolean hasUpdateResult() {
        return result.hasUpdateResult();
      }
      public java.lang.String getUpdateResult() {
        return result.getUpdateResult();
      }
      public Builder setUpdateResult(java.lang.String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  result.hasUpdateResult = true;
        result.updateResult_ = value;
        return this;
      }
      public Builder clearUpdateResult() {
        result.hasUpdateResult = false;
        result.updateResult_ = getDefaultInstance().getUpdateResult();
        return this;
      }
      
      // required int64 currentTime = 6;
      public boolean hasCurrentTime() {
        return result.hasCurrentTime();
      }
      public long getCurrentTime() {
        return result.getCurrentTime();
      }
      /**
       * Takes no null check because the type is the primitive long. Any value, including 0, sets
       * the presence flag.
       */
      public Builder setCurrentTime(long value) {
        result.hasCurrentTime = true;
        result.currentTime_ = value;
        return this;
      }
      public Builder clearCurrentTime() {
        result.hasCurrentTime = false;
        result.currentTime_ = 0L;
        return this;
      }
    }
    
    static {
      // Uses the constructor that skips initFields(), so the instance exists before the outer
      // class's initialization is forced.
      defaultInstance = new OTAStatus(true);
      // Loads and initializes the outer Ota class before the default instance is finished.
      com.sonyericsson.idd.probe.android.accessories.Ota.internalForceInit();
      // Runs the field setup for the default instance only after the outer class has been
      // initialized.
      defaultInstance.initFields();
    }
  }
  
  /**
   * Has an empty body. Calling it only makes sure the outer class is loaded and initialized.
   */
  public static void internalForceInit() {}
}
