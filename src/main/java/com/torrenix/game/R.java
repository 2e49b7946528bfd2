package com.torrenix.game;

public final class R
{
    private R()
    {
    }

    public static final class drawable
    {
        public static int warfare_launch = 0x7f050090;
        public static int warfare_launch_screen = 0x7f050091;

        private drawable()
        {
        }
    }

    public static final class mipmap
    {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_foreground = 0x7f0a0001;
        public static int ic_launcher_round = 0x7f0a0002;

        private mipmap()
        {
        }
    }

    public static final class color
    {
        public static int ic_launcher_background = 0x7f03005e;

        private color()
        {
        }
    }

    public static final class string
    {
        public static int app_name = 0x7f0c001b;
        public static int update_failed_title = 0x7f0c0057;
        public static int update_failed_message = 0x7f0c0056;

        private string()
        {
        }
    }

    public static final class style
    {
        public static int WarFareLaunchTheme = 0x7f0d01fd;

        private style()
        {
        }
    }
}
