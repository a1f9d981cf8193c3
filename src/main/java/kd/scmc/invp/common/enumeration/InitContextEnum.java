/*
 * Pairs each initialization content kind with a localized title and a localized description, both
 * held as multi-language bridges and resolved to text on every getter call; fromName looks a
 * constant up by that resolved title.
 */
package kd.scmc.invp.common.enumeration;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 初始化内容枚举
 */
public enum InitContextEnum {

	//建模资源-------------------------------------------------------------------------------------
	ResModule(new MultiLangEnumBridge("资源模型", "InitContextEnum_0", "scmc-invp-form"), new MultiLangEnumBridge("生成需求、供应、安全库存、日均消耗量资源模型的配置", "InitContextEnum_1", "scmc-invp-form")),//资源模型
	AlgoModule(new MultiLangEnumBridge("算法模型", "InitContextEnum_2", "scmc-invp-form"), new MultiLangEnumBridge("生成算法注册、算法方案的配置", "InitContextEnum_3", "scmc-invp-form"));//算法模型

	private MultiLangEnumBridge name;
	private MultiLangEnumBridge value;


	private InitContextEnum(MultiLangEnumBridge name, MultiLangEnumBridge value) {
		this.name = name;
		this.value = value;
	}


	//根据名称获取枚举
	public static InitContextEnum fromName(String name) {
		// Matches against the loaded title text, not the constant's identifier, so
		// fromName("ResModule") finds nothing unless that string is the loaded title.
		for(InitContextEnum i : InitContextEnum.values()) {
			if(StringUtils.equals(name, i.getName())) {
				return i;
			}
		}
		// Null means no constant's title matched.
		return null;
	}

	public String getName() {
		return this.name.loadKDString();
	}

	public String getValue() {
		return this.value.loadKDString();
	}

}
