/*
 * The diagnostics probe message of the wireless connection, in the shape of the generated Battery
 * and Ota classes beside it (protobuf 2.3 lite): only the fields that the app sets.
 */
package com.sonyericsson.idd.probe.android.accessories;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;

import java.io.IOException;

/**
 * Holder class with no instances for the connection state message.
 */
public final class Wireless {
  /**
   * Private so the holder is never instantiated; only its nested message type is used.
   */
  private Wireless() {}

  /**
   * A connection change of an accessory: all fields are required but fwVersion and macAddress.
   */
  public static final class ConnectionState extends GeneratedMessageLite {
    /**
     * Private: instances come only from the default instance below and from Builder, whose setters
     * write the fields directly.
     */
    private ConnectionState() {}

    /**
     * Shared instance with no field set, so isInitialized() is false and it serializes to zero
     * bytes.
     */
    private static final ConnectionState defaultInstance = new ConnectionState();
    public static ConnectionState getDefaultInstance() {
      return defaultInstance;
    }

    public ConnectionState getDefaultInstanceForType() {
      return defaultInstance;
    }

    // required string typeOfConnection = 1;
    private boolean hasTypeOfConnection;
    /**
     * Each field keeps a has-flag beside its value. The value starts at "" or 0L, so only the flag
     * tells an unset field from one set to that default.
     */
    private String typeOfConnection_ = "";
    public boolean hasTypeOfConnection() { return hasTypeOfConnection; }
    public String getTypeOfConnection() { return typeOfConnection_; }

    // required string connectionState = 2;
    private boolean hasConnectionState;
    private String connectionState_ = "";
    public boolean hasConnectionState() { return hasConnectionState; }
    public String getConnectionState() { return connectionState_; }

    // required int64 currentTime = 3;
    private boolean hasCurrentTime;
    private long currentTime_ = 0L;
    public boolean hasCurrentTime() { return hasCurrentTime; }
    public long getCurrentTime() { return currentTime_; }

    // required string deviceName = 4;
    private boolean hasDeviceName;
    private String deviceName_ = "";
    public boolean hasDeviceName() { return hasDeviceName; }
    public String getDeviceName() { return deviceName_; }

    // optional string fwVersion = 5;
    private boolean hasFwVersion;
    private String fwVersion_ = "";
    public boolean hasFwVersion() { return hasFwVersion; }
    public String getFwVersion() { return fwVersion_; }

    // optional string macAddress = 6;
    private boolean hasMacAddress;
    private String macAddress_ = "";
    public boolean hasMacAddress() { return hasMacAddress; }
    public String getMacAddress() { return macAddress_; }

    /**
     * Only fields 1 to 4 are checked; fwVersion and macAddress may stay unset.
     */
    public final boolean isInitialized() {
      return hasTypeOfConnection && hasConnectionState && hasCurrentTime && hasDeviceName;
    }

    /**
     * Writes only fields whose has-flag is set, in field-number order; unset fields, required ones
     * included, are simply absent from the output.
     */
    public void writeTo(CodedOutputStream output) throws IOException {
      if (hasTypeOfConnection()) output.writeString(1, getTypeOfConnection());
      if (hasConnectionState()) output.writeString(2, getConnectionState());
      if (hasCurrentTime()) output.writeInt64(3, getCurrentTime());
      if (hasDeviceName()) output.writeString(4, getDeviceName());
      if (hasFwVersion()) output.writeString(5, getFwVersion());
      if (hasMacAddress()) output.writeString(6, getMacAddress());
    }

    /**
     * Recomputed on every call. Each line must use the same condition and field number as writeTo,
     * or the declared size and the written bytes will differ.
     */
    public int getSerializedSize() {
      int size = 0;
      if (hasTypeOfConnection()) size += CodedOutputStream.computeStringSize(1, getTypeOfConnection());
      if (hasConnectionState()) size += CodedOutputStream.computeStringSize(2, getConnectionState());
      if (hasCurrentTime()) size += CodedOutputStream.computeInt64Size(3, getCurrentTime());
      if (hasDeviceName()) size += CodedOutputStream.computeStringSize(4, getDeviceName());
      if (hasFwVersion()) size += CodedOutputStream.computeStringSize(5, getFwVersion());
      if (hasMacAddress()) size += CodedOutputStream.computeStringSize(6, getMacAddress());
      return size;
    }

    public static Builder newBuilder() { return new Builder(); }
    public Builder newBuilderForType() { return newBuilder(); }
    /**
     * Copies only the set fields into a fresh builder, so this message stays unchanged.
     */
    public Builder toBuilder() { return newBuilder().mergeFrom(this); }

    /**
     * Builds one message; it can't be used again after build().
     */
    public static final class Builder extends
        GeneratedMessageLite.Builder<ConnectionState, Builder> {
      /**
       * The message under construction, changed in place by the setters; null once buildPartial
       * has handed it out.
       */
      private ConnectionState result = new ConnectionState();

      private Builder() {}

      protected ConnectionState internalGetResult() {
        return result;
      }

      /**
       * Replaces the result with a fresh message, which also makes the builder usable again after
       * build().
       */
      public Builder clear() {
        result = new ConnectionState();
        return this;
      }

      public Builder clone() {
        return new Builder().mergeFrom(result);
      }

      public ConnectionState getDefaultInstanceForType() {
        return ConnectionState.getDefaultInstance();
      }

      public boolean isInitialized() {
        return result.isInitialized();
      }

      /**
       * With a live result, a missing required field throws; with a null result the check is
       * skipped, so buildPartial raises the IllegalStateException instead. Example: only fields 1,
       * 2 and 4 set gives the uninitialized-message exception.
       */
      public ConnectionState build() {
        if (result != null && !isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return buildPartial();
      }

      public ConnectionState buildPartial() {
        if (result == null) {
          throw new IllegalStateException("build() has already been called on this Builder.");
        }
        // Dropping the reference keeps the returned message from being changed through this
        // builder.
        ConnectionState returnMe = result;
        result = null;
        return returnMe;
      }

      /**
       * Fields set in other overwrite those here; fields unset in other leave these as they are.
       */
      public Builder mergeFrom(ConnectionState other) {
        if (other.hasTypeOfConnection()) setTypeOfConnection(other.getTypeOfConnection());
        if (other.hasConnectionState()) setConnectionState(other.getConnectionState());
        if (other.hasCurrentTime()) setCurrentTime(other.getCurrentTime());
        if (other.hasDeviceName()) setDeviceName(other.getDeviceName());
        if (other.hasFwVersion()) setFwVersion(other.getFwVersion());
        if (other.hasMacAddress()) setMacAddress(other.getMacAddress());
        return this;
      }

      public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
          throws IOException {
        while (true) {
          // Each tag is the field number shifted left by three, or-ed with the wire type: 10 is
          // field 1 with length-delimited type 2, and 24 is field 3 with varint type 0. readTag
          // returns 0 at the end of input, which ends the loop.
          int tag = input.readTag();
          switch (tag) {
            case 0: return this;
            // A field seen twice keeps its last value, since each setter overwrites.
            case 10: setTypeOfConnection(input.readString()); break;
            case 18: setConnectionState(input.readString()); break;
            case 24: setCurrentTime(input.readInt64()); break;
            case 34: setDeviceName(input.readString()); break;
            case 42: setFwVersion(input.readString()); break;
            case 50: setMacAddress(input.readString()); break;
            // Other tags go to parseUnknownField; reading stops when it returns false, as for an
            // end-group tag.
            default:
              if (!parseUnknownField(input, extensionRegistry, tag)) return this;
              break;
          }
        }
      }

      public Builder setTypeOfConnection(String value) {
        // Null is rejected, so a string getter never returns null.
        if (value == null) throw new NullPointerException();
        result.hasTypeOfConnection = true;
        result.typeOfConnection_ = value;
        return this;
      }

      public Builder setConnectionState(String value) {
        if (value == null) throw new NullPointerException();
        result.hasConnectionState = true;
        result.connectionState_ = value;
        return this;
      }

      /**
       * Setting 0 still sets the flag, so currentTime is then written even though it equals the
       * default.
       */
      public Builder setCurrentTime(long value) {
        result.hasCurrentTime = true;
        result.currentTime_ = value;
        return this;
      }

      public Builder setDeviceName(String value) {
        if (value == null) throw new NullPointerException();
        result.hasDeviceName = true;
        result.deviceName_ = value;
        return this;
      }

      public Builder setFwVersion(String value) {
        if (value == null) throw new NullPointerException();
        result.hasFwVersion = true;
        result.fwVersion_ = value;
        return this;
      }

      public Builder setMacAddress(String value) {
        if (value == null) throw new NullPointerException();
        result.hasMacAddress = true;
        result.macAddress_ = value;
        return this;
      }
    }
  }
}
