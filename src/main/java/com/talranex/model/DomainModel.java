/*
 * Lazily created singleton that hands out a service model for an integer code. MODEL_SYSTEM gives
 * SysSetModel's instance, HTTP_MODEL_SYSTEM gives SyshttpModel's, and any other code throws.
 */
package com.talranex.model;

/**
 * 服务Service索引
 * 
 */
public class DomainModel {

	private static DomainModel mDomainModel;

	/**
	 * 系统配置模块
	 */
	public static final int MODEL_SYSTEM = 1;
	/**
	 * 系统HTTP请求模块
	 */
	public static final int HTTP_MODEL_SYSTEM = 2;

	/**
	 * Synchronized, so concurrent first calls create only one instance.
	 */
	public static synchronized DomainModel getInstance() {
		if (mDomainModel == null) {
			mDomainModel = new DomainModel();
		}
		return mDomainModel;
	}

	/**
	 * 根据一个服务定义来获得这个服务Model
	 */
	public Object getServiceModel(int serviceSign) throws Exception {
		switch (serviceSign) {
		case MODEL_SYSTEM: {
			return SysSetModel.getInstance();
		}
		case HTTP_MODEL_SYSTEM:{
			return SyshttpModel.getInstance();
		}
		default:
			throw new Exception("没有此定义的服务");
		}
	}
}
