package com.ralbelio.NRC;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class anim {
        public static final int cardswipe_anim=0x7f040000;
        public static final int init_anim=0x7f040001;
        public static final int nodevice_anim=0x7f040002;
        public static final int nodevice_anim2=0x7f040003;
        public static final int nodevice_anim_kicc=0x7f040004;
        public static final int push_up_in=0x7f040005;
        public static final int push_up_out=0x7f040006;
        public static final int zoom_enter=0x7f040007;
        public static final int zoom_exit=0x7f040008;
    }
    public static final class array {
        public static final int months_array=0x7f080000;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int px11=0x7f060001;
        public static final int px12=0x7f060002;
        public static final int px13=0x7f060003;
        public static final int px16=0x7f060004;
        public static final int px19=0x7f060005;
        public static final int px20=0x7f060006;
        public static final int px22=0x7f060007;
        public static final int px24=0x7f060008;
        public static final int px26=0x7f060009;
        public static final int px28=0x7f06000a;
        public static final int px30=0x7f06000b;
        public static final int px32=0x7f06000c;
        public static final int px9=0x7f060000;
    }
    public static final class drawable {
        public static final int back=0x7f020000;
        public static final int bat_01=0x7f020001;
        public static final int bat_02=0x7f020002;
        public static final int bat_03=0x7f020003;
        public static final int bat_04=0x7f020004;
        public static final int bat_05=0x7f020005;
        public static final int bt_payintro_07_01=0x7f020006;
        public static final int bt_payintro_10_01=0x7f020007;
        public static final int bt_payintro_10_02=0x7f020008;
        public static final int bt_payresult_01_01=0x7f020009;
        public static final int ic_launcher=0x7f02000a;
        public static final int imall7=0x7f02000b;
        public static final int kicc_01=0x7f02000c;
        public static final int kicc_02=0x7f02000d;
        public static final int kicc_03=0x7f02000e;
        public static final int kicc_04=0x7f02000f;
        public static final int nrc_android=0x7f020010;
        public static final int nrc_bt_complete=0x7f020011;
        public static final int nrc_bt_complete_down=0x7f020012;
        public static final int nrc_bt_month=0x7f020013;
        public static final int nrc_bt_month_down=0x7f020014;
        public static final int nrc_complete=0x7f020015;
        public static final int nrc_connect_01=0x7f020016;
        public static final int nrc_connect_02=0x7f020017;
        public static final int nrc_connect_03=0x7f020018;
        public static final int nrc_connect_04=0x7f020019;
        public static final int nrc_connect_05=0x7f02001a;
        public static final int nrc_connect_06=0x7f02001b;
        public static final int nrc_connect_07=0x7f02001c;
        public static final int nrc_connect_08=0x7f02001d;
        public static final int nrc_connect_09=0x7f02001e;
        public static final int nrc_connect_10=0x7f02001f;
        public static final int nrc_connect_11=0x7f020020;
        public static final int nrc_connect_kicc_01=0x7f020021;
        public static final int nrc_connect_kicc_02=0x7f020022;
        public static final int nrc_connect_kicc_03=0x7f020023;
        public static final int nrc_connect_kicc_04=0x7f020024;
        public static final int nrc_connect_kicc_05=0x7f020025;
        public static final int nrc_connect_kicc_06=0x7f020026;
        public static final int nrc_connect_kicc_07=0x7f020027;
        public static final int nrc_connect_kicc_08=0x7f020028;
        public static final int nrc_connect_kicc_09=0x7f020029;
        public static final int nrc_connect_kicc_10=0x7f02002a;
        public static final int nrc_connect_kicc_11=0x7f02002b;
        public static final int nrc_img_01=0x7f02002c;
        public static final int nrc_img_02=0x7f02002d;
        public static final int nrc_img_03=0x7f02002e;
        public static final int nrc_img_04=0x7f02002f;
        public static final int nrc_img_05=0x7f020030;
        public static final int nrc_img_06=0x7f020031;
        public static final int nrc_img_07=0x7f020032;
        public static final int nrc_img_08=0x7f020033;
        public static final int nrc_img_10_down=0x7f020034;
        public static final int nrc_img_10_over=0x7f020035;
        public static final int nrc_img_11_down=0x7f020036;
        public static final int nrc_img_11_over=0x7f020037;
        public static final int nrc_intro=0x7f020038;
        public static final int nrc_loading2_01=0x7f020039;
        public static final int nrc_loading2_02=0x7f02003a;
        public static final int nrc_loading2_03=0x7f02003b;
        public static final int nrc_loading2_04=0x7f02003c;
        public static final int nrc_loading2_05=0x7f02003d;
        public static final int nrc_loading2_back=0x7f02003e;
        public static final int nrc_loading2_kicc_01=0x7f02003f;
        public static final int nrc_loading2_kicc_02=0x7f020040;
        public static final int nrc_loading2_kicc_03=0x7f020041;
        public static final int nrc_loading2_kicc_04=0x7f020042;
        public static final int nrc_loading2_kicc_05=0x7f020043;
        public static final int nrc_loading_01=0x7f020044;
        public static final int nrc_loading_02=0x7f020045;
        public static final int nrc_loading_03=0x7f020046;
        public static final int nrc_loading_04=0x7f020047;
        public static final int nrc_loading_05=0x7f020048;
        public static final int nrc_loading_06=0x7f020049;
        public static final int nrc_loading_kicc_01=0x7f02004a;
        public static final int nrc_loading_kicc_02=0x7f02004b;
        public static final int nrc_loading_kicc_03=0x7f02004c;
        public static final int nrc_loading_kicc_04=0x7f02004d;
        public static final int nrc_loading_kicc_05=0x7f02004e;
        public static final int nrc_loading_kicc_06=0x7f02004f;
        public static final int nrc_navigation_01=0x7f020050;
        public static final int pms_bg_text_popup_imall7=0x7f020051;
        public static final int refill_android=0x7f020052;
        public static final int shop_android=0x7f020053;
    }
    public static final class id {
        public static final int browser=0x7f0a0006;
        public static final int btn_back=0x7f0a001a;
        public static final int btn_click_msg=0x7f0a000c;
        public static final int btn_device_cert=0x7f0a0008;
        public static final int btn_device_cert_test=0x7f0a0011;
        public static final int btn_login_pms=0x7f0a0009;
        public static final int btn_logout_pms=0x7f0a000e;
        public static final int btn_logout_test=0x7f0a0012;
        public static final int btn_msgbox_pms=0x7f0a0010;
        public static final int btn_new_msg=0x7f0a000a;
        public static final int btn_push_set_config=0x7f0a0013;
        public static final int btn_read_msg=0x7f0a000b;
        public static final int btn_set_config=0x7f0a000d;
        public static final int edt_cust_id=0x7f0a0007;
        public static final int imageView1=0x7f0a0001;
        public static final int imageView2=0x7f0a001b;
        public static final int listView1=0x7f0a0002;
        public static final int pms_btn_close=0x7f0a002c;
        public static final int pms_btn_detail=0x7f0a002f;
        public static final int pms_img=0x7f0a0029;
        public static final int pms_prg=0x7f0a002b;
        public static final int pms_txt_msg=0x7f0a002e;
        public static final int pms_txt_title=0x7f0a002d;
        public static final int pms_wv=0x7f0a002a;
        public static final int progress_horizontal=0x7f0a0005;
        public static final int prompt_input_field=0x7f0a0004;
        public static final int prompt_message_text=0x7f0a0003;
        public static final int top=0x7f0a0000;
        public static final int txt_msg_content=0x7f0a0015;
        public static final int txt_msg_date=0x7f0a0019;
        public static final int txt_msg_date_title=0x7f0a0018;
        public static final int txt_msg_readyn=0x7f0a0017;
        public static final int txt_msg_readyn_title=0x7f0a0016;
        public static final int txt_msg_title=0x7f0a0014;
        public static final int txt_result=0x7f0a000f;
        public static final int 결제금액=0x7f0a001f;
        public static final int 결제뷰=0x7f0a001c;
        public static final int 결제완료버튼=0x7f0a0025;
        public static final int 로딩뷰=0x7f0a0030;
        public static final int 부가세=0x7f0a0021;
        public static final int 사인패드=0x7f0a0024;
        public static final int 상품명=0x7f0a001e;
        public static final int 스와이브장비없음이미지=0x7f0a0028;
        public static final int 스와이프장비없음뷰=0x7f0a0027;
        public static final int 전원=0x7f0a001d;
        public static final int 종료버튼=0x7f0a0026;
        public static final int 카드번호=0x7f0a0022;
        public static final int 판매금액=0x7f0a0020;
        public static final int 할부개월=0x7f0a0023;
    }
    public static final class layout {
        public static final int activity_message_box=0x7f030000;
        public static final int adintro=0x7f030001;
        public static final int javascript_prompt_dialog=0x7f030002;
        public static final int main=0x7f030003;
        public static final int main2=0x7f030004;
        public static final int msgbox_detail=0x7f030005;
        public static final int msgbox_header=0x7f030006;
        public static final int payintro=0x7f030007;
        public static final int payintro_kicc=0x7f030008;
        public static final int payresult=0x7f030009;
        public static final int pms_rich_popup=0x7f03000a;
        public static final int pms_text_popup=0x7f03000b;
        public static final int setting_activity=0x7f03000c;
        public static final int startup=0x7f03000d;
    }
    public static final class raw {
        public static final int common=0x7f050000;
        public static final int parser_adr=0x7f050001;
        public static final int parser_vevent=0x7f050002;
        public static final int search_form=0x7f050003;
    }
    public static final class string {
        public static final int app_name=0x7f070000;
        public static final int month_prompt=0x7f070001;
        public static final int menu_nrc=0x7f070003;
        public static final int menu_nrc_refill=0x7f070002;
        public static final int menu_nrc_shop=0x7f070004;
        public static final int title_dialog_alert=0x7f070005;
        public static final int title_dialog_prompt=0x7f070006;
        public static final int title_dialog_confirm=0x7f070007;
        /**  msgbox  */
        public static final int title_activity_message_box=0x7f070008;
        public static final int hello_world=0x7f070009;
        public static final int push_setting=0x7f07000b;
        public static final int msg_title=0x7f07000a;
        public static final int push_setting_summary=0x7f07000c;
    }
    public static final class style {
        public static final int AppTheme=0x7f090000;
        public static final int push_popup_theme=0x7f090001;
    }
}
