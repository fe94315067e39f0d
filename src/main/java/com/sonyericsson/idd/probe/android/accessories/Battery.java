/*
 * Defines a protocol buffer lite message that carries a battery level, a timestamp and a device
 * name, plus an optional firmware version and MAC address, along with a mutable Builder that fills
 * one private message instance and hands it over on build. Parsing always goes the same way:
 * newBuilder, then mergeFrom reading tagged fields from the input, then buildParsed, which rejects
 * input lacking any of the three required fields. Serializing computes and caches the size, then
 * writes each present field by its number. Builder setters write straight into the message they
 * hold, so that message is only safe to share after build has detached it.
 */
package com.sonyericsson.idd.probe.android.accessories;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Holder for the message type, with a private constructor so it is never instantiated;
 * registerAllExtensions does nothing because no extensions are declared here.
 */
public final class Battery {
  private Battery() {}
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }
  public static final class BatteryLevel extends
      GeneratedMessageLite {
    // Use BatteryLevel.newBuilder() to construct.
    private BatteryLevel() {
      initFields();
    }
    /**
     * Skips initFields and is used only by the static block to create the default instance, whose
     * presence flags all stay false.
     */
    private BatteryLevel(boolean noInit) {}
    
    /**
     * Assigned once in the static initializer; mergeFrom compares against it by identity to skip
     * merging an all-default message.
     */
    private static final BatteryLevel defaultInstance;
    public static BatteryLevel getDefaultInstance() {
      return defaultInstance;
    }
    
    public BatteryLevel getDefaultInstanceForType() {
      return defaultInstance;
    }
    
    // required int32 batteryLevel = 1;
    public static final int BATTERY_LEVEL_FIELD_NUMBER = 1;
    /**
     * Presence is tracked apart from the value, so a battery level explicitly set to 0 still
     * counts as present and is written, while an unset one is not.
     */
    private boolean hasBatteryLevel;
    private int batteryLevel_ = 0;
    public boolean hasBatteryLevel() { return hasBatteryLevel; }
    public int getBatteryLevel() { return batteryLevel_; }
    
    // required int64 currentTime = 2;
    public static final int CURRENT_TIME_FIELD_NUMBER = 2;
    private boolean hasCurrentTime;
    private long currentTime_ = 0L;
    public boolean hasCurrentTime() { return hasCurrentTime; }
    public long getCurrentTime() { return currentTime_; }
    
    // required string deviceName = 3;
    public static final int DEVICE_NAME_FIELD_NUMBER = 3;
    private boolean hasDeviceName;
    /**
     * Starts as the empty string, and the builder setters reject null, so getDeviceName never
     * returns null.
     */
    private java.lang.String deviceName_ = "";
    public boolean hasDeviceName() { return hasDeviceName; }
    public java.lang.String getDeviceName() { return deviceName_; }
    
    // optional string fwVersion = 4;
    public static final int FW_VERSION_FIELD_NUMBER = 4;
    private boolean hasFwVersion;
    private java.lang.String fwVersion_ = "";
    public boolean hasFwVersion() { return hasFwVersion; }
    public java.lang.String getFwVersion() { return fwVersion_; }
    
    // optional string macAddress = 5;
    public static final int MAC_ADDRESS_FIELD_NUMBER = 5;
    private boolean hasMacAddress;
    private java.lang.String macAddress_ = "";
    public boolean hasMacAddress() { return hasMacAddress; }
    public java.lang.String getMacAddress() { return macAddress_; }
    
    private void initFields() {
    }
    /**
     * Only the three required fields are checked; fwVersion and macAddress may be absent and the
     * message still counts as initialized.
     */
    public final boolean isInitialized() {
      if (!hasBatteryLevel) return false;
      if (!hasCurrentTime) return false;
      if (!hasDeviceName) return false;
      return true;
    }
    
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      // Computes and caches the size before anything is written; the returned value itself is not
      // used here.
      getSerializedSize();
      if (hasBatteryLevel()) {
        output.writeInt32(1, getBatteryLevel());
      }
      if (hasCurrentTime()) {
        output.writeInt64(2, getCurrentTime());
      }
      if (hasDeviceName()) {
        output.writeString(3, getDeviceName());
      }
      if (hasFwVersion()) {
        output.writeString(4, getFwVersion());
      }
      if (hasMacAddress()) {
        output.writeString(5, getMacAddress());
      }
    }
    
    /**
     * -1 means the size has not been computed yet; the cache is never reset, so a size computed
     * before later setter calls would be stale.
     */
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
      int size = memoizedSerializedSize;
      if (size != -1) return size;
    
      // Each present field adds its tag plus its encoded value, e.g. batteryLevel 80 costs 1 tag
      // byte + 1 varint byte = 2, and deviceName "abc" costs 1 tag + 1 length + 3 = 5, so those
      // two alone give 7.
      size = 0;
      if (hasBatteryLevel()) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(1, getBatteryLevel());
      }
      if (hasCurrentTime()) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt64Size(2, getCurrentTime());
      }
      if (hasDeviceName()) {
        size += com.google.protobuf.CodedOutputStream
          .computeStringSize(3, getDeviceName());
      }
      if (hasFwVersion()) {
        size += com.google.protobuf.CodedOutputStream
          .computeStringSize(4, getFwVersion());
      }
      if (hasMacAddress()) {
        size += com.google.protobuf.CodedOutputStream
          .computeStringSize(5, getMacAddress());
      }
      memoizedSerializedSize = size;
      return size;
    }
    
    /**
     * Every parseFrom overload uses a fresh builder and ends in buildParsed, so missing required
     * fields surface as InvalidProtocolBufferException rather than an unchecked exception.
     */
    public static BatteryLevel parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static BatteryLevel parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static BatteryLevel parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data).buildParsed();
    }
    public static BatteryLevel parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return newBuilder().mergeFrom(data, extensionRegistry)
               .buildParsed();
    }
    public static BatteryLevel parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static BatteryLevel parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    /**
     * Returns null when mergeDelimitedFrom reports false, meaning the stream ended before a length
     * prefix; callers must check for null before use.
     */
    public static BatteryLevel parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      Builder builder = newBuilder();
      if (builder.mergeDelimitedFrom(input)) {
        return builder.buildParsed();
      } else {
        return null;
      }
    }
    public static BatteryLevel parseDelimitedFrom(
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
    public static BatteryLevel parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input).buildParsed();
    }
    public static BatteryLevel parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return newBuilder().mergeFrom(input, extensionRegistry)
               .buildParsed();
    }
    
    public static Builder newBuilder() { return Builder.create(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Copies only the fields the prototype has set into a new builder; toBuilder below uses this
     * to start from the current message.
     */
    public static Builder newBuilder(BatteryLevel prototype) {
      return newBuilder().mergeFrom(prototype);
    }
    public Builder toBuilder() { return newBuilder(this); }
    
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          BatteryLevel, Builder> {
      /**
       * The message under construction; buildPartial sets it to null, after which clear and
       * buildPartial throw IllegalStateException.
       */
      private BatteryLevel result;
      
      // Construct using BatteryLevel.newBuilder()
      private Builder() {}
      
      private static Builder create() {
        Builder builder = new Builder();
        builder.result = new BatteryLevel();
        return builder;
      }
      
      protected BatteryLevel internalGetResult() {
        return result;
      }
      
      /**
       * Replaces the held message with a new empty one instead of resetting fields one by one, so
       * all presence flags return to false.
       */
      public Builder clear() {
        if (result == null) {
          throw new IllegalStateException(
            "Cannot call clear() after build().");
        }
        result = new BatteryLevel();
        return this;
      }
      
      /**
       * Produces an independent builder by merging the present fields of the held message into a
       * newly created one.
       */
      public Builder clone() {
        return create().mergeFrom(result);
      }
      
      public BatteryLevel getDefaultInstanceForType() {
        return BatteryLevel.getDefaultInstance();
      }
      
      public boolean isInitialized() {
        return result.isInitialized();
      }
      /**
       * When result is already null the required-field check is skipped, and buildPartial then
       * throws the "already been called" error.
       */
      public BatteryLevel build() {
        if (result != null && !isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return buildPartial();
      }
      
      /**
       * Used only by the parse paths; it turns the uninitialized-message error into
       * InvalidProtocolBufferException so parsing reports a single checked exception type.
       */
      private BatteryLevel buildParsed()
          throws com.google.protobuf.InvalidProtocolBufferException {
        if (!isInitialized()) {
          throw newUninitializedMessageException(
            result).asInvalidProtocolBufferException();
        }
        return buildPartial();
      }
      
      /**
       * Hands over the very same object without copying and drops the reference, so later changes
       * through this builder cannot reach the returned message.
       */
      public BatteryLevel buildPartial() {
        if (result == null) {
          throw new IllegalStateException(
            "build() has already been called on this Builder.");
        }
        BatteryLevel returnMe = result;
        result = null;
        return returnMe;
      }
      
      /**
       * Only fields set in other overwrite values here; fields absent in other leave this
       * builder's values as they are.
       */
      public Builder mergeFrom(BatteryLevel other) {
        if (other == BatteryLevel.getDefaultInstance()) return this;
        if (other.hasBatteryLevel()) {
          setBatteryLevel(other.getBatteryLevel());
        }
        if (other.hasCurrentTime()) {
          setCurrentTime(other.getCurrentTime());
        }
        if (other.hasDeviceName()) {
          setDeviceName(other.getDeviceName());
        }
        if (other.hasFwVersion()) {
          setFwVersion(other.getFwVersion());
        }
        if (other.hasMacAddress()) {
          setMacAddress(other.getMacAddress());
        }
        return this;
      }
      
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // Reads tags until the input ends; a tag is field number shifted left by 3 ORed with the
        // wire type, so 8 is field 1 varint, 16 field 2 varint, and 26, 34 and 42 are fields 3 to
        // 5 as length-delimited strings.
        while (true) {
          int tag = input.readTag();
          switch (tag) {
            // Tag 0 is what readTag returns at end of input, which ends the merge normally.
            case 0:
              
              return this;
            default: {
              // Unknown fields are skipped by the library; a false result marks an end-group tag,
              // which also stops parsing.
              if (!parseUnknownField(input, extensionRegistry, tag)) {
                
                return this;
              }
              break;
            }
            case 8: {
              // A field repeated in the input is simply set again, so its last occurrence wins.
              setBatteryLevel(input.readInt32());
              break;
            }
            case 16: {
              setCurrentTime(input.readInt64());
              break;
            }
            case 26: {
              setDeviceName(input.readString());
              break;
            }
            case 34: {
              setFwVersion(input.readString());
              break;
            }
            case 42: {
              setMacAddress(input.readString());
              break;
            }
          }
        }
      }
      
      
      // required int32 batteryLevel = 1;
      public boolean hasBatteryLevel() {
        return result.hasBatteryLevel();
      }
      public int getBatteryLevel() {
        return result.getBatteryLevel();
      }
      /**
       * Setters write straight into the held message and raise its presence flag, which is what
       * isInitialized and writeTo look at.
       */
      public Builder setBatteryLevel(int value) {
        result.hasBatteryLevel = true;
        result.batteryLevel_ = value;
        return this;
      }
      /**
       * Clearing restores both the flag and the value, so the field is neither counted by
       * isInitialized nor written.
       */
      public Builder clearBatteryLevel() {
        result.hasBatteryLevel = false;
        result.batteryLevel_ = 0;
        return this;
      }
      
      // required int64 currentTime = 2;
      public boolean hasCurrentTime() {
        return result.hasCurrentTime();
      }
      public long getCurrentTime() {
        return result.getCurrentTime();
      }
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
      
      // required string deviceName = 3;
      public boolean hasDeviceName() {
        return result.hasDeviceName();
      }
      public java.lang.String getDeviceName() {
        return result.getDeviceName();
      }
      /**
       * Null is rejected with NullPointerException, which keeps the string fields non-null for
       * getSerializedSize and writeTo.
       */
      public Builder setDeviceName(java.lang.String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  result.hasDeviceName = true;
        result.deviceName_ = value;
        return this;
      }
      public Builder clearDeviceName() {
        result.hasDeviceName = false;
        // Resets to the default instance's value, the empty string, and clears the flag so the
        // field is no longer serialized.
        result.deviceName_ = getDefaultInstance().getDeviceName();
        return this;
      }
      
      // optional string fwVersion = 4;
      public boolean hasFwVersion() {
        return result.hasFwVersion();
      }
      public java.lang.String getFwVersion() {
        return result.getFwVersion();
      }
      public Builder setFwVersion(java.lang.String value) {
        if (value == null) {
    throw new NullPointerException();
  }
  result.hasFwVersion = true;
        result.fwVersion_ = value;
        return this;
      }
      public Builder clearFwVersion() {
        result.hasFwVersion = false;
        result.fwVersion_ = getDefaultInstance().getFwVersion();
        return this;
      }
      
      // optional string macAddress = 5;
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
    }
    static {
      // The default instance is built without initFields; the static call that follows makes sure
      // the outer Battery class is initialized too.
      defaultInstance = new BatteryLevel(true);
      Battery.internalForceInit();
      defaultInstance.initFields();
    }
  }
  
  /**
   * Empty on purpose: calling any static method makes the JVM load and initialize Battery, which
   * is all this call is used for.
   */
  public static void internalForceInit() {}
}
