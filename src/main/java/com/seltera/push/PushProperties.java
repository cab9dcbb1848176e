/*
 * Loads the push server settings from the push.properties asset into one object that PushManager
 * keeps for the process. Each setting is read in a production and a development variant, and
 * inProduction decides which variant the getServerUrl, getUsername, getPassword and getProtocol
 * accessors return. Missing values become empty strings and are only logged as warnings, so
 * loading never fails outright; the setters are private, so the object is fixed after
 * readPushProperties.
 */
package com.seltera.push;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PushProperties {
    private static final String TAG = "PushProperties";

    private String prodServerUrl;
    private String prodUsername;
    private String prodPassword;
    private String prodProtocol;
    private String devServerUrl;
    private String devUsername;
    private String devPassword;
    private String devProtocol;
    private String senderId;
    /**
     * False unless the file holds exactly "true".
     */
    private boolean inProduction;
   
    protected PushProperties() {
    }

    /**
     * Example: with inProduction true, getServerUrl returns prodServerUrl; otherwise devServerUrl.
     */
    protected String getServerUrl() {
        return this.inProduction ? this.prodServerUrl : this.devServerUrl;
    }

    protected String getUsername() {
        return this.inProduction ? this.prodUsername : this.devUsername;
    }

    protected String getPassword() {
        return this.inProduction ? this.prodPassword : this.devPassword;
    }
    
    protected String getProtocol() {
        return this.inProduction ? this.prodProtocol : this.devProtocol;
    }

	protected String getProdServerUrl() {
		return prodServerUrl;
	}

	private void setProdServerUrl(String prodServerUrl) {
		this.prodServerUrl = prodServerUrl;
	}

	protected String getProdUsername() {
		return prodUsername;
	}

	private void setProdUsername(String prodUserName) {
		this.prodUsername = prodUserName;
	}

	protected String getProdPassword() {
		return prodPassword;
	}

	private void setProdPassword(String prodPassword) {
		this.prodPassword = prodPassword;
	}

	protected String getProdProtocol() {
		return prodProtocol;
	}

	private void setProdProtocol(String prodProtocol) {
		this.prodProtocol = prodProtocol;
	}

	protected String getDevServerUrl() {
		return devServerUrl;
	}

	private void setDevServerUrl(String devServerUrl) {
		this.devServerUrl = devServerUrl;
	}

	protected String getDevUsername() {
		return devUsername;
	}

	private void setDevUsername(String devUserName) {
		this.devUsername = devUserName;
	}

	protected String getDevPassword() {
		return devPassword;
	}

	private void setDevPassword(String devPassword) {
		this.devPassword = devPassword;
	}

	protected String getDevProtocol() {
		return devProtocol;
	}

	private void setDevProtocol(String devProtocol) {
		this.devProtocol = devProtocol;
	}

    protected String getSenderId() {
        return senderId;
    }

    /**
     * Wraps the single sender id in an array for GCMBaseIntentService.getSenderIds.
     */
    protected String[] getSenderIds() {
        return new String[] { senderId };
    }

    private void setSenderId(String senderId) {
        this.senderId = senderId;
    }
    
    protected boolean isInProduction() {
        return inProduction;
    }

    private void setInProduction(boolean inProduction) {
        this.inProduction = inProduction;
    }

    /**
     * On IOException the object keeps its null fields and validate is skipped, so the string
     * getters return null rather than empty strings.
     */
    protected static PushProperties readPushProperties(Context context){
        PushProperties pushProperties = new PushProperties();
        try {
            InputStream in = context.getAssets().open(PushConstants.PROPERTIES_FILE_NAME);
            Properties props = new Properties();
            props.load(in);
            
            // Every lookup defaults to an empty string, so after a successful load no field is
            // null and validate can call equals on each.
            pushProperties.setInProduction(getAndValidateInProductionProperty(props.getProperty(PushConstants.PROPERTY_IN_PRODUCTION, "")));
            pushProperties.setProdServerUrl(props.getProperty(PushConstants.PROPERTY_PRODUCTION_SERVER_URL, ""));
            pushProperties.setProdUsername(props.getProperty(PushConstants.PROPERTY_PRODUCTION_USER_NAME, ""));
            pushProperties.setProdPassword(props.getProperty(PushConstants.PROPERTY_PRODUCTION_PASSWORD, ""));
            pushProperties.setProdProtocol(props.getProperty(PushConstants.PROPERTY_PRODUCTION_PROTOCOL, ""));
            pushProperties.setDevServerUrl(props.getProperty(PushConstants.PROPERTY_DEVELOPMENT_SERVER_URL, ""));
            pushProperties.setDevUsername(props.getProperty(PushConstants.PROPERTY_DEVELOPMENT_USERNAME, ""));
            pushProperties.setDevPassword(props.getProperty(PushConstants.PROPERTY_DEVELOPMENT_PASSWORD, ""));
            pushProperties.setDevProtocol(props.getProperty(PushConstants.PROPERTY_DEVELOPMENT_PROTOCOL, ""));
            pushProperties.setSenderId(props.getProperty(PushConstants.PROPERTY_SENDER_ID, ""));
            // Only logs warnings; an incomplete file still yields a usable object.
            pushProperties.validate();

        } catch (IOException e) {
            Log.e(PushProperties.TAG, "Error reading push properties", e);
        }
        
        return pushProperties;
    }
    
    /**
     * Only exact lowercase "true" or "false" pass; anything else, such as "TRUE" or a missing
     * value, is logged and treated as false.
     */
    private static boolean getAndValidateInProductionProperty(String inProduction) {
        if (inProduction.equals("true") || inProduction.equals("false")) {
            return Boolean.parseBoolean(inProduction);
        } else {
            Log.w(PushProperties.TAG, "Missing in production value");
            return false;
        }
    }
    
	/**
	 * Logs one warning per empty setting and changes nothing.
	 */
	private void validate() {
		if (this.prodServerUrl.equals("")) {
			Log.w(PushProperties.TAG, "Missing production server url");
		}
		if (this.prodUsername.equals("")) {
			Log.w(PushProperties.TAG, "Missing production username");
		}
		if (this.prodPassword.equals("")){
			Log.w(PushProperties.TAG, "Missing production password");
		}
		if (this.prodProtocol.equals("")) {
			Log.w(PushProperties.TAG, "Missing production protocol");
	    }
		if (this.devServerUrl.equals("")) {
			Log.w(PushProperties.TAG, "Missing development server url");
		}
		if (this.devUsername.equals("")) {
			Log.w(PushProperties.TAG, "Missing development username");
		}
		if (this.devPassword.equals("")) {
			Log.w(PushProperties.TAG, "Missing development password");
	    }
		if (this.devProtocol.equals("")) {
			Log.w(PushProperties.TAG, "Missing development protocol");
	    }
		if (this.senderId.equals("")) {
			Log.w(PushProperties.TAG, "Missing sender id");
	    }		
	}
}
