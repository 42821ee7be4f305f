package kd.pmgt.pmct.opplugin.base;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * 合同管理操作插件基类
 */
public abstract class AbstractPmctOperationServicePlugin extends AbstractOperationServicePlugIn {
}
