package se.valranor.nenamark;

/** 
 * Automatically generated file. DO NOT MODIFY
 */ 
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int transparent=0x7f060000;
    }
    public static final class dimen {
        public static final int title_text_large=0x7f070000;
        public static final int title_text_mid=0x7f070001;
    }
    public static final class drawable {
        public static final int nena_logo=0x7f020000;
        public static final int nena_monster=0x7f020001;
        public static final int nenamark2=0x7f020002;
        public static final int nm1_icon=0x7f020003;
        public static final int nm2_icon=0x7f020004;
        public static final int nm3_icon=0x7f020005;
        public static final int squishy=0x7f020006;
        public static final int techdemo1=0x7f020007;
        public static final int trans_btn=0x7f020008;
    }
    public static final class raw {
        public static final int nm2_results=0x7f050000;
        public static final int nm2_theme=0x7f050001;
    }
    public static final class style {
        public static final int Fade=0x7f090002;
        public static final int NenaButton=0x7f090001;
        public static final int NenaMark=0x7f090000;
        public static final int OverlayDialog=0x7f090003;
    }
    public static final class string {
        public static final int nenamark2_activity=0x7f080008;
        public static final int nm1_about_info=0x7f080002;
        public static final int nm2_about_info=0x7f080003;
        public static final int nm2_results_linkText=0x7f080005;
        public static final int nm2_results_title=0x7f080004;
        public static final int results_linkTextPrefix=0x7f080006;
        public static final int results_linkTextSuffix=0x7f080007;
        public static final int submit_text=0x7f080000;
        public static final int submitted_text=0x7f080001;
    }
    public static final class id {
        public static final int AboutHtml=0x7f0a0002;
        public static final int AppVersion=0x7f0a0013;
        public static final int ButtonAbout=0x7f0a0021;
        public static final int ButtonBrowse=0x7f0a0020;
        public static final int ButtonRun=0x7f0a001f;
        public static final int FPSLabelBest=0x7f0a0017;
        public static final int FPSLabelLast=0x7f0a0015;
        public static final int FramerateBest=0x7f0a0018;
        public static final int FramerateLast=0x7f0a0016;
        public static final int GlInfoLabel=0x7f0a0019;
        public static final int GlRenderer=0x7f0a001b;
        public static final int GlVendor=0x7f0a001a;
        public static final int GlVersion=0x7f0a001c;
        public static final int ImageViewLogo=0x7f0a001e;
        public static final int ImageViewMonster=0x7f0a001d;
        public static final int ImageViewTechdemo=0x7f0a0022;
        public static final int RelativeLayout01=0x7f0a0001;
        public static final int RelativeLayoutMain=0x7f0a0012;
        public static final int RelativeOuter=0x7f0a0000;
        public static final int TextViewModel=0x7f0a0014;
        public static final int buttonbox=0x7f0a0033;
        public static final int close=0x7f0a0003;
        public static final int dummy_about=0x7f0a0005;
        public static final int dummy_results=0x7f0a0006;
        public static final int finished_Bg=0x7f0a0007;
        public static final int finished_ButtonBack=0x7f0a000f;
        public static final int finished_ButtonSubmit=0x7f0a0011;
        public static final int finished_details=0x7f0a000a;
        public static final int finished_thankyouLabel=0x7f0a0010;
        public static final int finished_title=0x7f0a0008;
        public static final int finished_title2=0x7f0a0009;
        public static final int imageView1=0x7f0a0027;
        public static final int label_glRenderer=0x7f0a002c;
        public static final int label_glVendor=0x7f0a002b;
        public static final int message=0x7f0a0024;
        public static final int nameField=0x7f0a000b;
        public static final int nameLabel=0x7f0a000c;
        public static final int progressBar1=0x7f0a0023;
        public static final int results_appVersion=0x7f0a0028;
        public static final int results_close=0x7f0a0030;
        public static final int results_glRenderer=0x7f0a002d;
        public static final int results_glVendor=0x7f0a002f;
        public static final int results_graph=0x7f0a002a;
        public static final int results_siteLinkText=0x7f0a0029;
        public static final int results_takeScreenshot=0x7f0a002e;
        public static final int results_title_frame=0x7f0a0026;
        public static final int root=0x7f0a0025;
        public static final int screenshot_image=0x7f0a0035;
        public static final int screenshot_share=0x7f0a0034;
        public static final int systemField=0x7f0a000d;
        public static final int systemLabel=0x7f0a000e;
        public static final int textView1=0x7f0a0004;
        public static final int title=0x7f0a0031;
        public static final int title_detail=0x7f0a0032;
    }
    public static final class layout {
        public static final int about_dialog=0x7f030000;
        public static final int dummy_view=0x7f030001;
        public static final int finished=0x7f030002;
        public static final int nm1_main=0x7f030003;
        public static final int progress=0x7f030004;
        public static final int results=0x7f030005;
        public static final int screenshot=0x7f030006;
    }
    public static final class anim {
        public static final int fade_in=0x7f040000;
        public static final int fade_out=0x7f040001;
    }
}
