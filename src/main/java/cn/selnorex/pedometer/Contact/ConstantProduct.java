package cn.selnorex.pedometer.Contact;

/**
 * 类 名 称：ConstantProduct
 * 功 能 描 述：产品相关参数常量
 */

public class ConstantProduct {

    /**
     * 客户标识
     */
    public static final String PRODUCT_CUSTOM = "skmei";

    /**
     * 当前设备型号类型
     */
    public static final String PRODUCT_DEVICE_TYPE = "W03B";
}
