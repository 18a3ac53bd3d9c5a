package androidx.cardview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int cardBackgroundColor = 2130837580;
        public static final int cardCornerRadius = 2130837581;
        public static final int cardElevation = 2130837582;
        public static final int cardMaxElevation = 2130837583;
        public static final int cardPreventCornerOverlap = 2130837584;
        public static final int cardUseCompatPadding = 2130837585;
        public static final int cardViewStyle = 2130837586;
        public static final int contentPadding = 2130837620;
        public static final int contentPaddingBottom = 2130837621;
        public static final int contentPaddingLeft = 2130837622;
        public static final int contentPaddingRight = 2130837623;
        public static final int contentPaddingTop = 2130837624;

        private attr() {
        }
    }

    public static final class color {
        public static final int cardview_dark_background = 2130968622;
        public static final int cardview_light_background = 2130968623;
        public static final int cardview_shadow_end_color = 2130968624;
        public static final int cardview_shadow_start_color = 2130968625;

        private color() {
        }
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 2131034852;
        public static final int cardview_default_elevation = 2131034853;
        public static final int cardview_default_radius = 2131034854;

        private dimen() {
        }
    }

    public static final class style {
        public static final int Base_CardView = 2131558411;
        public static final int CardView = 2131558563;
        public static final int CardView_Dark = 2131558564;
        public static final int CardView_Light = 2131558565;

        private style() {
        }
    }

    public static final class styleable {
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;
        public static final int[] CardView = new int[]{16843071, 16843072, 2130837580, 2130837581, 2130837582, 2130837583, 2130837584, 2130837585, 2130837620, 2130837621, 2130837622, 2130837623, 2130837624};

        private styleable() {
        }
    }
}
