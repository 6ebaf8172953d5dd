package com.bridetra.commonmta;

public final class R {
	private R() {}

	public static final class id {
		private id() {}
		public static final int applog_tag_ignore = 2131165214;
		public static final int applog_tag_view_id = 2131165216;
		public static final int applog_tag_view_name = 2131165217;
		public static final int text_tip = 2131165318;
	}

	public static final class layout {
		private layout() {}
		public static final int applog_activity_simulate = 2131296284;
	}

	public static final class string {
		private string() {}
		public static final int app_name = 2131427372;
	}
}
