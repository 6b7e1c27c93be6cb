package com.zalrivik.spaceland.platform;

public final class R
{
	private R()
	{
	}

	public static final class drawable
	{
		private drawable()
		{
		}

		public static int logo = 2131165352;
	}

	public static final class id
	{
		private id()
		{
		}

		public static int obb_background = 2131231050;
		public static int obb_button = 2131231051;
		public static int obb_logo = 2131231052;
		public static int obb_logo_top_guideline = 2131231053;
		public static int obb_output = 2131231054;
	}

	public static final class layout
	{
		private layout()
		{
		}

		public static int activity_obb = 2131427356;
	}

	public static final class style
	{
		private style()
		{
		}

		public static int BaseObbTheme = 2131820831;
		public static int ObbThemeSelector = 2131820856;
		public static int ObbThemeSelector_Translucent = 2131820857;
	}
}
