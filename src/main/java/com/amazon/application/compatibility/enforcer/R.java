package com.amazon.application.compatibility.enforcer;

public final class R {
    public final static class string {
	   
	   public final static int ERROR_INELIGIBLE_MESSAGE = 0x7f020000;
	   public final static int ERROR_MESSAGE_OCCURRED = 0x7f020001;
	   public final static int ERROR_MESSAGE_RETRY_OR_CS = 0x7f020002;
	   public final static int ERROR_MESSAGE_TITLE = 0x7f020003;
	   public final static int ERROR_OTA_FAILURE_MESSAGE = 0x7f020004;
	   public final static int ERROR_OTA_UNAVAILABLE_MESSAGE = 0x7f020005;
	   public final static int STATUS_DOWNLOADING = 0x7f020006;
	   public final static int STATUS_INSTALLING = 0x7f020007;
	   public final static int STATUS_WAITING = 0x7f020008;
	}
    public final static class attr {}
    public final static class style{
	
	public final static int Theme_Transparent=0x7f030000;
	}
}
