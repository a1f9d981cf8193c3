// Stand-in for the host platform's kind of a conditional value item (kd.bos.entity.botp); not the real platform.
// ByCondition: the item applies when its condition holds; Otherwise: the item always applies.
package kd.bos.entity.botp;

public enum CRValByConditionType {
    ByCondition, Otherwise
}
