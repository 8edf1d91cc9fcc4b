/*
 * Public-field holder; Status is a boxed Boolean, so it is null until set.
 */
package kd.fi.fa.formplugin.importhandler;

/**
 * 引入校验一步的结果：是否通过、错误信息，以及供后续步骤使用的数据
 */
public class CheckResult {
    public Boolean Status;
    public String ErrStr;
    public Object Data;
    public Object Data1;
}
