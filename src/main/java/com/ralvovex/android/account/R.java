package com.ralvovex.android.account;

public final class R {
	public static final class id {
		public static final int message_bottom = 0x7f090061;
		public static final int message = 0x7f09005c;

		public static final int ok_button = 0x7f090062;

		public static final int page_login_region = 0x7f090060;
		public static final int password_edit = 0x7f09005f;
		public static final int username_edit = 0x7f09005d;
		public static final int username_fixed = 0x7f09005e;
	}

	public static final class layout {
		public static final int login_activity = 0x7f030019;
	}

	public static final class string {
		public static final int login_activity_ok_button = 0x7f060002;
		public static final int login_activity_password_label = 0x7f060001;
		public static final int login_activity_region_label = 0x7f060003;

		public static final int login_activity_username_label = 0x7f060000;
	}
}
