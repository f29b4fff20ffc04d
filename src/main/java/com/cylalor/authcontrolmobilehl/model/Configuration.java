/*
 * Holds one configuration record as boxed Integer and String fields with plain getters and
 * setters, and passes it between Android components as a Parcelable. writeToParcel and the private
 * Parcel constructor handle the same 35 values in the same order, and CREATOR is the entry point
 * the platform uses to rebuild an instance from a parcel. equals and hashCode look only at rowId,
 * so two records with the same rowId count as the same record whatever their other fields hold.
 */
package com.cylalor.authcontrolmobilehl.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Configuration implements Parcelable{

	private Integer rowId, port, ssl, responseCode, local, oath, pin, push;
	private Integer securityStringIndexFromCore, securityStringRemains, promptForPinOtcExtraction;
	/**
	 * supportEmailFlag and syncIndex start at 0 and have no setters, so outside the parcel
	 * constructor they always stay 0; supportPhoneNumber has a getter but no setter, so it is only
	 * filled from a parcel.
	 */
	private Integer allowUserToBrowseStrings, supportEmailFlag = 0, supportPhoneFlag, syncIndex = 0, showSettings, syncIndexFlag;
	private String errorDescription, provisionId, username, server, application;
	private String provisionCode, provisionRequestId, provisionResult, provisionError, pushId;
	private String configurationDate, modificationDate, siteId, version, rawSecurityStrings, supportEmailAddress, supportPhoneNumber;
	private String extraData;

	/**
	 * Leaves every field null but supportEmailFlag and syncIndex, which have no setters and start
	 * at 0. writeToParcel needs each other Integer field set first.
	 */
	public Configuration(){}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a parcel has no field names, so
	 * moving or dropping one read shifts every later value into the wrong field or the wrong type.
	 */
	private Configuration(Parcel in) {
		super();
		// readInt always yields a number, so after unparceling every Integer field is non-null,
		// unlike a freshly constructed instance.
		rowId = in.readInt();
		configurationDate = in.readString();
		modificationDate = in.readString();
		server = in.readString();
		application = in.readString();
		port = in.readInt();
		ssl = in.readInt();
		username = in.readString();
		provisionCode = in.readString();
		siteId = in.readString();
		pushId = in.readString();
		responseCode = in.readInt();
		errorDescription = in.readString();
		local = in.readInt();
		oath = in.readInt();
		pin = in.readInt();
		push = in.readInt();
		version = in.readString();
		provisionRequestId = in.readString();
		provisionResult = in.readString();
		provisionError = in.readString();
		provisionId = in.readString();
		securityStringIndexFromCore = in.readInt();
		securityStringRemains = in.readInt();
		promptForPinOtcExtraction = in.readInt();
		allowUserToBrowseStrings = in.readInt();
		// The only place besides the field initializer where supportEmailFlag and syncIndex get a
		// value.
		supportEmailFlag = in.readInt();
		supportPhoneFlag = in.readInt();
		syncIndex = in.readInt();
		// readString returns null when null was written, so String fields keep their null state
		// across the parcel round trip.
		rawSecurityStrings = in.readString();
		supportEmailAddress = in.readString();
		supportPhoneNumber = in.readString();
		showSettings = in.readInt();
		syncIndexFlag = in.readInt();
		extraData = in.readString();
	}

	public Integer getShowSettings() {
		return showSettings;
	}

	public String getSiteId() {
		return siteId;
	}

	public Integer getSsl() {
		return ssl;
	}

	public String getRawSecurityStrings() {
		return rawSecurityStrings;
	}

	public String getSupportEmailAddress() {
		return supportEmailAddress;
	}
	
	public Integer getSyncIndexFlag() {
		return syncIndexFlag;
	}

	public String getUsername() {
		return username;
	}

	public String getVersion() {
		return version;
	}

	public String getSupportPhoneNumber() {
		return supportPhoneNumber;
	}

	public void setSupportPhoneFlag(Integer supportPhoneFlag) {
		this.supportPhoneFlag = supportPhoneFlag;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public void setConfigurationDate(String configurationDate) {
		this.configurationDate = configurationDate;
	}

	public void setProvisionError(String provisionError) {
		this.provisionError = provisionError;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}

	public void setRowId(Integer rowId) {
		this.rowId = rowId;
	}

	public void setExtraData(String extraData) {
		this.extraData = extraData;
	}

	public void setLocal(Integer local) {
		this.local = local;
	}

	public void setModificationDate(String modificationDate) {
		this.modificationDate = modificationDate;
	}

	public void setOath(Integer oath) {
		this.oath = oath;
	}

	public void setPin(Integer pin) {
		this.pin = pin;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public void setAllowUserToBrowseStrings(Integer allowUserToBrowseStrings) {
		this.allowUserToBrowseStrings = allowUserToBrowseStrings;
	}

	public void setProvisionCode(String provisionCode) {
		this.provisionCode = provisionCode;
	}

	public void setProvisionId(String provisionId) {
		this.provisionId = provisionId;
	}

	public void setPush(Integer push) {
		this.push = push;
	}

	public void setPushId(String pushId) {
		this.pushId = pushId;
	}

	public Integer getSupportEmailFlag() {
		return supportEmailFlag;
	}

	public void setProvisionRequestId(String provisionRequestId) {
		this.provisionRequestId = provisionRequestId;
	}

	public Integer getSupportPhoneFlag() {
		return supportPhoneFlag;
	}

	public void setResponseCode(Integer responseCode) {
		this.responseCode = responseCode;
	}

	public String getApplication() {
		return application;
	}

	public void setProvisionResult(String provisionResult) {
		this.provisionResult = provisionResult;
	}

	public String getConfigurationDate() {
		return configurationDate;
	}

	public void setSecurityStringIndexFromCore(Integer securityStringIndexFromCore) {
		this.securityStringIndexFromCore = securityStringIndexFromCore;
	}

	public String getProvisionError() {
		return provisionError;
	}

	public void setSecurityStringRemains(Integer securityStringRemains) {
		this.securityStringRemains = securityStringRemains;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public void setPromptForPinOtcExtraction(Integer promptForPinOtcExtraction) {
		this.promptForPinOtcExtraction = promptForPinOtcExtraction;
	}

	public Integer getRowId() {
		return rowId;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getExtraData() {
		return extraData;
	}

	public void setShowSettings(Integer showSettings) {
		this.showSettings = showSettings;
	}

	public Integer getLocal() {
		return local;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getModificationDate() {
		return modificationDate;
	}

	public void setSsl(Integer ssl) {
		this.ssl = ssl;
	}

	public Integer getOath() {
		return oath;
	}

	public void setRawSecurityStrings(String rawSecurityStrings) {
		this.rawSecurityStrings = rawSecurityStrings;
	}

	public Integer getPin() {
		return pin;
	}

	public void setSupportEmailAddress(String supportEmailAddress) {
		this.supportEmailAddress = supportEmailAddress;
	}

	public Integer getPort() {
		return port;
	}

	public void setSyncIndexFlag(Integer syncIndexFlag) {
		this.syncIndexFlag = syncIndexFlag;
	}

	public Integer getAllowUserToBrowseStrings() {
		return allowUserToBrowseStrings;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getProvisionCode() {
		return provisionCode;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Integer getSyncIndex() {
		return syncIndex;
	}

	public String getProvisionId() {
		return provisionId;
	}

	public Integer getPush() {
		return push;
	}

	public String getPushId() {
		return pushId;
	}

	public String getProvisionRequestId() {
		return provisionRequestId;
	}

	public Integer getResponseCode() {
		return responseCode;
	}

	public String getProvisionResult() {
		return provisionResult;
	}

	public Integer getSecurityStringIndexFromCore() {
		return securityStringIndexFromCore;
	}

	public Integer getSecurityStringRemains() {
		return securityStringRemains;
	}

	public Integer getPromptForPinOtcExtraction() {
		return promptForPinOtcExtraction;
	}

	public String getServer() {
		return server;
	}

	@Override
	public int describeContents() {
		// Returning 0 tells the platform the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each writeInt unboxes an Integer getter result, so a null Integer field throws
		// NullPointerException here; String fields may be null because writeString accepts null.
		dest.writeInt(getRowId());
		dest.writeString(getConfigurationDate());
		dest.writeString(getModificationDate());
		dest.writeString(getServer());
		dest.writeString(getApplication());
		dest.writeInt(getPort());
		dest.writeInt(getSsl());
		dest.writeString(getUsername());
		dest.writeString(getProvisionCode());
		dest.writeString(getSiteId());
		dest.writeString(getPushId());
		dest.writeInt(getResponseCode());
		dest.writeString(getErrorDescription());
		dest.writeInt(getLocal());
		dest.writeInt(getOath());
		dest.writeInt(getPin());
		dest.writeInt(getPush());
		dest.writeString(getVersion());
		dest.writeString(getProvisionRequestId());
		dest.writeString(getProvisionResult());
		dest.writeString(getProvisionError());
		dest.writeString(getProvisionId());
		dest.writeInt(getSecurityStringIndexFromCore());
		dest.writeInt(getSecurityStringRemains());
		dest.writeInt(getPromptForPinOtcExtraction());
		dest.writeInt(getAllowUserToBrowseStrings());
		// supportEmailFlag and syncIndex are written even when never changed, so their default 0
		// is what the receiving side reads.
		dest.writeInt(getSupportEmailFlag());
		dest.writeInt(getSupportPhoneFlag());
		dest.writeInt(getSyncIndex());
		dest.writeString(getRawSecurityStrings());
		dest.writeString(getSupportEmailAddress());
		dest.writeString(getSupportPhoneNumber());
		dest.writeInt(getShowSettings());
		dest.writeInt(getSyncIndexFlag());
		// extraData is last in both write and read order; a new field should be appended at the
		// end of both methods.
		dest.writeString(getExtraData());
	}

	@Override
	public boolean equals(Object obj) {
		// Reference equality short-circuits before any field is read.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so an instance of a subclass never equals a Configuration even
		// with the same rowId.
		if (Configuration.class != obj.getClass())
			return false;
		Configuration other = (Configuration) obj;
		// Null-safe comparison: two records whose rowId are both null are equal, and a null rowId
		// never equals a non-null one.
		if (rowId == null ? other.rowId != null : !rowId.equals(other.rowId))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only rowId to stay consistent with equals; for rowId 5 the result is 31 * 1 + 5 =
		// 36, and a null rowId gives 31.
		result = prime * result + (rowId == null ? 0 : rowId);
		return result;
	}

	/**
	 * The platform looks up this public static field by name to rebuild instances, which is how
	 * the private Parcel constructor is reached.
	 */
	public static final Parcelable.Creator<Configuration> CREATOR = new Parcelable.Creator<Configuration>() {
		public Configuration createFromParcel(Parcel in) {
			return new Configuration(in);
		}

		// Returns an array of nulls of the requested size for the platform to fill.
		public Configuration[] newArray(int size) {
			return new Configuration[size];
		}
	};

}
