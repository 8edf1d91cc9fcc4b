package kd.fi.fa.opplugin;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 固定资产校验器基类：按操作（getOperateKey）分派校验的校验器继承它
 */
public abstract class AbstractFaValidator extends AbstractValidator {
}
