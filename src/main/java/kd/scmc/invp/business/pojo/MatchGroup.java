package kd.scmc.invp.business.pojo;

/**
 * 供需匹配分组（匹配结果按分组返回，当前运算未填充分组内容）
 */
public class MatchGroup {
}
