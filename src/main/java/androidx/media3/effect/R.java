package androidx.media3.effect;

public final class R {
  public static final class raw {
    public static int fragment_shader_alpha_scale_es2 = 2130837504;
    public static int fragment_shader_copy_es2 = 2130837505;
    public static int fragment_shader_hdr_to_ultra_hdr_es3 = 2130837506;
    public static int fragment_shader_hsl_es2 = 2130837507;
    public static int fragment_shader_lut_es2 = 2130837508;
    public static int fragment_shader_oetf_es3 = 2130837509;
    public static int fragment_shader_separable_convolution_es2 = 2130837510;
    public static int fragment_shader_transformation_es2 = 2130837511;
    public static int fragment_shader_transformation_external_yuv_es3 = 2130837512;
    public static int fragment_shader_transformation_hdr_internal_es3 = 2130837513;
    public static int fragment_shader_transformation_sdr_external_es2 = 2130837514;
    public static int fragment_shader_transformation_sdr_internal_es2 = 2130837515;
    public static int fragment_shader_transformation_sdr_oetf_es2 = 2130837516;
    public static int fragment_shader_transformation_ultra_hdr_es3 = 2130837517;
    public static int insert_overlay_fragment_shader_methods = 2130837518;
    public static int insert_ultra_hdr = 2130837519;
    public static int vertex_shader_thumbnail_strip_es2 = 2130837520;
    public static int vertex_shader_transformation_es2 = 2130837521;
    public static int vertex_shader_transformation_es3 = 2130837522;

    private raw() {}
  }
  private R() {}
}
