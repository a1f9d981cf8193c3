/*
 * Saves the plan advices gathered in the shared context as one batch in a fresh transaction. It
 * then writes the new bill numbers and any save errors back onto the matching match-detail
 * entries. When the scheme enables auto-audit, it submits the saved advices and then audits the
 * ones that submitted. The flow is: saved IDs go to submit, submitted IDs go to audit, and audited
 * IDs go into the context. Counts go to the info builder and failures to the error builder. Any
 * error text marks the step as partly failed.
 */
package kd.scmc.invp.business.step.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.invp.business.step.AbstractInvPlanStep;
import kd.scmc.invp.common.consts.InvPlanLogConstants;
import kd.scmc.invp.common.helper.InvPlanHelper;

public class InvPlanStorePlanAdvise extends AbstractInvPlanStep {
    @Override
    public void innerExecute() {
        this.storePlanAdvise();
    }

    private void storePlanAdvise() {
        Map<String, DynamicObject> planAdviseMap = this.ctx.getPlanAdviseMap();
        List<DynamicObject> planAdvises = new ArrayList<>(planAdviseMap.values());
        // Counts every advice handed to the step, whether or not it later saves.
        this.processDataCount += planAdvises.size();
        this.ctx.getMatchResultHelper().saveEntry();
        // Only IDs that the save reports as successful reach submit and audit, so an empty list
        // ends the work after saving.
        List<Object> resultIds = this.savePlanResult(planAdvises);
        this.autoAuditResult(resultIds);
        // Any error text appended by save, submit or audit marks the step as partly failed.
        if (!StringUtils.isEmpty(this.errorMsgBuilder.toString())) {
            this.stepResult.setStepResult(InvPlanLogConstants.STEP_RESULT_PART_ERROR);
        }
    }

    /**
     * 自动提交并审核计划建议
     *
     * @param resultIds 计划建议ID
     */
    private void autoAuditResult(List<Object> resultIds) {
        // Nothing is submitted unless the scheme turns auto-audit on and at least one advice was
        // saved.
        if (!this.ctx.getScheme().getAutoAudit() || resultIds.isEmpty()) {
            return;
        }
        String resultName = MetadataServiceHelper.getDataEntityType("invp_plan_advice").getDisplayName().getLocaleValue();
        // 提交的{0}数量：{1}条
        this.infoMsgBuilder.append(InvPlanHelper.loadKDString("提交的{0}数量：{1}条", "InvPlanStorePlanAdvise_4", resultName, resultIds.size())).append("\n");
        // {0}提交失败：
        String message = InvPlanHelper.loadKDString("{0}提交失败：", "InvPlanStorePlanAdvise_2", resultName);
        // Audit runs only on the IDs this submit call returns, so an advice left out of that set
        // is never audited here.
        Set<Object> submitIds = InvPlanHelper.doBillOperation("submit", "invp_plan_advice", resultIds.toArray(), message, this.errorMsgBuilder);
        if (!submitIds.isEmpty()) {
            // 审核的{0}数量：{1}条
            this.infoMsgBuilder.append(InvPlanHelper.loadKDString("审核的{0}数量：{1}条", "InvPlanStorePlanAdvise_5", resultName, submitIds.size())).append("\n");
            // {0}审核失败
            message = InvPlanHelper.loadKDString("{0}审核失败：", "InvPlanStorePlanAdvise_3", resultName);
            Set<Object> auditIds = InvPlanHelper.doBillOperation("audit", "invp_plan_advice", submitIds.toArray(), message, this.errorMsgBuilder);
            // Audited IDs are accumulated in the context rather than returned to the caller.
            this.ctx.getAuditAdviseIds().addAll(auditIds);
        }
    }

    /**
     * 保存计划建议单
     *
     * @param planResults 计划建议
     * @return java.util.List<java.lang.Object>
     */
    private List<Object> savePlanResult(List<DynamicObject> planResults) {
        String entityName = MetadataServiceHelper.getDataEntityType("invp_plan_advice").getDisplayName().getLocaleValue();
        // 保存的{0}数量：{1}条。
        this.infoMsgBuilder.append(InvPlanHelper.loadKDString("保存的{0}数量：{1}条。", "InvPlanStorePlanAdvise_0", entityName, planResults.size())).append("\n");
        List<Object> successPkIds = new ArrayList<>();
        if (planResults.isEmpty()) {
            return successPkIds;
        }

        // requiresNew gives the save and the match-detail update their own transaction, so a
        // rollback here is kept apart from any transaction the caller holds.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // All advices are saved in one call. If the result reports failure, no IDs are
                // returned even if some were listed, and this branch does not mark the transaction
                // for rollback.
                OperationResult result = SaveServiceHelper.saveOperate("invp_plan_advice", planResults.toArray(new DynamicObject[0]));
                if (!result.isSuccess()) {
                    // {0}保存失败：
                    String saveErrorMsg = InvPlanHelper.getBillOperateErrorMsg(result);
                    this.errorMsgBuilder.append(InvPlanHelper.loadKDString("{0}保存失败：", "InvPlanStorePlanAdvise_1", entityName)).append("\n");
                    this.errorMsgBuilder.append(saveErrorMsg);
                } else {
                    successPkIds = result.getSuccessPkIds();
                }
                // Match details are updated for both successful and failed results within the same
                // transaction, so an exception thrown here also rolls back the saved advices.
                this.processMatchDetail(result);
            } catch (Throwable e) {
                this.errorMsgBuilder.append(InvPlanHelper.loadKDString("{0}保存失败：", "InvPlanStorePlanAdvise_1", entityName)).append("\n");
                this.errorMsgBuilder.append(InvPlanHelper.getExceptionMessage(e));
                // Any throwable is recorded as a save failure instead of propagating to the
                // calling step. The rolled-back advices are not returned for submit and audit.
                txHandle.markRollback();
                successPkIds = new ArrayList<>();
            }
        }
        // 内存释放
        planResults.clear();
        return successPkIds;
    }

    /**
     * 保存计划建议的结果后更新所有匹配结果
     *
     * @param result 操作结果
     */
    private void processMatchDetail(OperationResult result) {
        // Stays null after a successful save. It is filled, keyed by advice ID, from the error and
        // validation info only when the save fails.
        Map<String, String> errorMap = null;
        if (!result.isSuccess()) {
            List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
            errorMap = InvPlanHelper.getOperateErrorMsg(allErrorOrValidateInfo);
        }
        // Keyed by the advice ID as a string, whatever type of key the result uses.
        Map<String, String> billNos = new HashMap<>();
        result.getBillNos().forEach((id, billNo) -> billNos.put(String.valueOf(id), billNo));
        Set<String> adviseIdSet = new HashSet<>();
        if (Objects.nonNull(errorMap)) {
            adviseIdSet.addAll(errorMap.keySet());
        }
        // Combines the IDs that have errors with the IDs that got bill numbers, and these pick
        // which entries are looked up.
        adviseIdSet.addAll(billNos.keySet().stream().map(Object::toString).collect(Collectors.toList()));
        Long matchResultId = this.ctx.getMatchDetailId();
        // Selects entries of this run's match detail whose supply bill type is the plan advice and
        // whose supply bill number field still holds one of those advice IDs.
        QFilter filter = new QFilter("id", "=", matchResultId)
                .and("entryentity.supplybilltype", "=", "invp_plan_advice")
                .and("entryentity.supplybillno", "in", adviseIdSet);
        List<Object[]> paramList = new ArrayList<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "invp_match_detail", "entryentity.id,entryentity.supplybillno", filter.toArray(), "")) {
            for (Row row : dataSet) {
                // Slots follow the SQL placeholders: the new bill number, a short exception, the
                // full exception tag, then the entry ID.
                Object[] param = new Object[4];
                Long entryId = row.getLong("entryentity.id");
                String supplyBillId = row.getString("entryentity.supplybillno");
                // Without a bill number, the field is rewritten with the ID it already held.
                param[0] = supplyBillId;
                boolean needUpdate = false;
                if (billNos.containsKey(supplyBillId)) {
                    needUpdate = true;
                    param[0] = billNos.get(supplyBillId);
                }
                param[1] = "";
                param[2] = "";
                if (Objects.nonNull(errorMap) && errorMap.containsKey(supplyBillId)) {
                    needUpdate = true;
                    String errMsg = errorMap.get(supplyBillId);
                    param[2] = errMsg;
                    // Example: an 80-character error appends its first 50 characters to FEXCEPTION
                    // and all 80 to FEXCEPTION_TAG.
                    if (errMsg.length() > 50) {
                        errMsg = errMsg.substring(0, 50);
                    }
                    param[1] = errMsg;
                }
                param[3] = entryId;
                // Entries with neither a bill number nor an error are left unchanged.
                if (needUpdate) {
                    paramList.add(param);
                }
            }
        }
        if (!paramList.isEmpty()) {
            // The exception columns are appended to with || instead of being replaced, so text
            // from earlier writes stays.
            String sql = "UPDATE T_INVP_MATCHDETAIL_ENTRY SET FSUPPLYBILLNO = ? ,FEXCEPTION = FEXCEPTION||?,FEXCEPTION_TAG = FEXCEPTION_TAG||?  WHERE FENTRYID = ?;";
            DB.executeBatch(DBRoute.of("scm"), sql, paramList);
        }
    }
}
