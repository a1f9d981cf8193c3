/*
 * Reads a match mapping config into its source and target entity ids plus three lists taken row by
 * row from the match entries: source field, target field and match type. Callers ask for one
 * side's fields, for a field map in either direction, or for a check that one side's data can be
 * compared as is. Only the equality match type passes that check.
 */
package kd.scmc.invp.business.pojo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.scmc.invp.common.helper.InvPlanHelper;

/**
 * 匹配映射配置（invp_matchmapping_config）的解析：源实体与目标实体的匹配字段，按匹配行成对
 */
public class MatchMappingConfig {

    private String srcEntityNum;
    private String tgtEntityNum;
    /**
     * The two lists pair by index, so keys built from either side in list order compare equal.
     */
    private List<String> srcFields = new ArrayList<>();
    private List<String> tgtFields = new ArrayList<>();
    private List<String> matchTypes = new ArrayList<>();

    public MatchMappingConfig(DynamicObject matchMappingConfig) {
        init(matchMappingConfig);
    }

    private void init(DynamicObject matchMappingConfig) {
        // 实体对象的id即实体编码
        srcEntityNum = matchMappingConfig.getDynamicObject("srcentity").getString("id");
        tgtEntityNum = matchMappingConfig.getDynamicObject("tgtentity").getString("id");
        DynamicObjectCollection matchEntries = matchMappingConfig.getDynamicObjectCollection("matchentry");
        // One element per match row is appended to each list, so index i refers to the same row in
        // all three.
        for (DynamicObject matchEntry : matchEntries) {
            srcFields.add(matchEntry.getString("srcmatchfieldkey"));
            tgtFields.add(matchEntry.getString("tgtmatchfieldkey"));
            matchTypes.add(matchEntry.getString("matchtype"));
        }
    }

    /**
     * 获取一方实体的匹配字段，按匹配行顺序；不是本配置的实体时返回空列表
     *
     * @param entityNum 源实体或目标实体编码
     * @return 字段列表
     */
    public List<String> getFields(String entityNum) {
        // The source side is checked first, so when source and target are the same entity the
        // source fields are returned.
        if (srcEntityNum.equals(entityNum)) {
            return srcFields;
        }
        if (tgtEntityNum.equals(entityNum)) {
            return tgtFields;
        }
        // An unknown entity gets a fresh empty list, so getFieldMap then returns an empty map.
        return new ArrayList<>();
    }

    /**
     * 字段映射：fromEntity的匹配字段 -> toEntity的对应匹配字段，两个方向均可
     *
     * @param fromEntity 映射来源实体
     * @param toEntity   映射目标实体
     * @return 字段映射，按匹配行顺序
     */
    public Map<String, String> getFieldMap(String fromEntity, String toEntity) {
        List<String> fromFields = getFields(fromEntity);
        List<String> toFields = getFields(toEntity);
        Map<String, String> fieldMap = new LinkedHashMap<>();
        // Fields pair by index and the loop stops at the shorter list. Example: source [material,
        // warehouse] and target [mat, wh] map material to mat and warehouse to wh. Swapping the
        // arguments reverses the map.
        for (int i = 0; i < fromFields.size() && i < toFields.size(); i++) {
            fieldMap.put(fromFields.get(i), toFields.get(i));
        }
        return fieldMap;
    }

    /**
     * 把一方实体的数据转为可与另一方比较的匹配信息。匹配方式"A"（相等）时取值本身即可比较，数据原样返回
     *
     * @param dataSet   本方实体的数据（id及匹配字段）
     * @param entityNum 本方实体编码
     * @return 匹配信息数据集
     */
    public DataSet getTargetInfoMap(DataSet dataSet, String entityNum) {
        List<String> fields = getFields(entityNum);
        for (int i = 0; i < fields.size(); i++) {
            // Index i of this side's fields lines up with matchTypes because both come from the
            // same rows. An unknown entity has no fields, so nothing is checked and its data
            // passes.
            if (!"A".equals(matchTypes.get(i))) {
                throw new KDBizException(InvPlanHelper.loadKDString("匹配映射字段{0}的匹配方式不是相等，暂不支持。",
                        "MatchMappingConfig_0", fields.get(i)));
            }
        }
        // Returned unchanged, because equal values already compare directly.
        return dataSet;
    }
}
