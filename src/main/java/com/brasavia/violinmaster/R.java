package com.brasavia.violinmaster;

public final class R {
    public static final class color {
        public static final int umeng_fb_color_btn_normal=0x7f010000;
        public static final int umeng_fb_color_btn_pressed=0x7f010001;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class string {
        public static final int EmailAddress=0x7f030000;
        public static final int EmailTile=0x7f030001;
        public static final int Ok=0x7f030002;
        public static final int SavePicFaild=0x7f030003;
        public static final int SavePicFinished=0x7f030004;
        public static final int app_name=0x7f030005;
        public static final int facebook_app_id=0x7f030006;
        public static final int umeng_fb_back=0x7f030007;
        public static final int umeng_fb_contact_info=0x7f030008;
        public static final int umeng_fb_contact_info_hint=0x7f030009;
        public static final int umeng_fb_contact_title=0x7f03000a;
        public static final int umeng_fb_contact_update_at=0x7f03000b;
        public static final int umeng_fb_notification_content_formatter_multiple_msg=0x7f03000c;
        public static final int umeng_fb_notification_content_formatter_single_msg=0x7f03000d;
        public static final int umeng_fb_notification_ticker_text=0x7f03000e;
        public static final int umeng_fb_powered_by=0x7f03000f;
        public static final int umeng_fb_reply_content_default=0x7f030010;
        public static final int umeng_fb_reply_content_hint=0x7f030011;
        public static final int umeng_fb_reply_date_default=0x7f030012;
        public static final int umeng_fb_send=0x7f030013;
        public static final int umeng_fb_title=0x7f030014;
    }
}
