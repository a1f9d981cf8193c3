/*
 * Maps platform entity property classes to localized field-type labels. Each constant pairs a
 * label bridge with one property class, and no class appears twice. getName(Class) scans the
 * constants for an exact class match and loads that constant's label. getMetaDataFieldType
 * classifies a live DynamicProperty through an instanceof chain, then calls getName with the class
 * literal of the branch that matched. Both methods return null when nothing matches, so callers
 * must handle a missing label.
 */
package kd.scmc.invp.common.enumeration;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AddressProp;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BaseUnitqtyProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BillTypeProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ExchangeRateProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.FormulaProp;
import kd.bos.entity.property.GeoPointProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IconProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.PrintCountProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.StepperProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.property.UserProp;

public enum InvpEntityFieldTypeEnum {

	PK_FIELD_PROP(new MultiLangEnumBridge("主键", "InvpEntityFieldTypeEnum_0", "scmc-invp-form"), PKFieldProp.class, null),
	GEO_POINT_PROP(new MultiLangEnumBridge("地理位置", "InvpEntityFieldTypeEnum_1", "scmc-invp-form"), GeoPointProp.class, null),
	ADMIN_DIVISION_PROP(new MultiLangEnumBridge("区域", "InvpEntityFieldTypeEnum_2", "scmc-invp-form"), AdminDivisionProp.class, null),
	DECIMAL_PROP(new MultiLangEnumBridge("小数", "InvpEntityFieldTypeEnum_3", "scmc-invp-form"), DecimalProp.class, new BigDecimal("0")),
	EXCHANGE_RATE_PROP(new MultiLangEnumBridge("外币汇率", "InvpEntityFieldTypeEnum_4", "scmc-invp-form"), ExchangeRateProp.class, new BigDecimal("0")),
	FORMULA_PROP(new MultiLangEnumBridge("公式", "InvpEntityFieldTypeEnum_5", "scmc-invp-form"), FormulaProp.class, null),
	STEPPER_PROP(new MultiLangEnumBridge("步进器", "InvpEntityFieldTypeEnum_6", "scmc-invp-form"), StepperProp.class, null),
	INTEGER_PROP(new MultiLangEnumBridge("整数", "InvpEntityFieldTypeEnum_7", "scmc-invp-form"), IntegerProp.class, 0),
	BIGINT_PROP(new MultiLangEnumBridge("长整数", "InvpEntityFieldTypeEnum_8", "scmc-invp-form"), BigIntProp.class, 0l),
	Print_Count_PROP(new MultiLangEnumBridge("打印次数", "InvpEntityFieldTypeEnum_9", "scmc-invp-form"), PrintCountProp.class, 0),
	AMOUNT_PROP(new MultiLangEnumBridge("金额", "InvpEntityFieldTypeEnum_10", "scmc-invp-form"), AmountProp.class,  new BigDecimal("0")),
	PRICE_PROP(new MultiLangEnumBridge("价格", "InvpEntityFieldTypeEnum_11", "scmc-invp-form"), PriceProp.class,  new BigDecimal("0")),
	QTY_PROP(new MultiLangEnumBridge("数量", "InvpEntityFieldTypeEnum_12", "scmc-invp-form"), QtyProp.class,new BigDecimal("0")),
	BASE_UNIT_QTY_PROP(new MultiLangEnumBridge("基本单位数量", "InvpEntityFieldTypeEnum_13", "scmc-invp-form"), BaseUnitqtyProp.class,new BigDecimal("0")),
	BOOLEAN_PROP(new MultiLangEnumBridge("布尔类型", "InvpEntityFieldTypeEnum_14", "scmc-invp-form"), BooleanProp.class, Boolean.FALSE),
	COMBO_PROP(new MultiLangEnumBridge("下拉列表", "InvpEntityFieldTypeEnum_15", "scmc-invp-form"), ComboProp.class, ""),
	BILL_STATUS_PROP(new MultiLangEnumBridge("单据状态", "InvpEntityFieldTypeEnum_16", "scmc-invp-form"), BillStatusProp.class, ""),
	MUL_COMBO_PROP(new MultiLangEnumBridge("多选下拉列表", "InvpEntityFieldTypeEnum_17", "scmc-invp-form"), MulComboProp.class, ""),
	/**
	 * This constant and ITEM_CLASS_PROP carry the same Chinese text under different resource keys,
	 * so fields of these two property types can come back with identical labels.
	 */
	ITEM_CLASS_TYPE_PROP(new MultiLangEnumBridge("多类别基础资料", "InvpEntityFieldTypeEnum_18", "scmc-invp-form"), ItemClassTypeProp.class, null),
	TEXT_PROP(new MultiLangEnumBridge("文本", "InvpEntityFieldTypeEnum_19", "scmc-invp-form"), TextProp.class, ""),
	MULI_LANG_TEXT_PROP(new MultiLangEnumBridge("多语言文本", "InvpEntityFieldTypeEnum_20", "scmc-invp-form"), MuliLangTextProp.class,  ""),
	LARGE_TEXT_PROP(new MultiLangEnumBridge("大文本", "InvpEntityFieldTypeEnum_21", "scmc-invp-form"), LargeTextProp.class, null),
	TEXT_AREA_PROP(new MultiLangEnumBridge("多行文本", "InvpEntityFieldTypeEnum_22", "scmc-invp-form"), TextAreaProp.class, null),
	TIME_PROP(new MultiLangEnumBridge("日期", "InvpEntityFieldTypeEnum_23", "scmc-invp-form"), TimeProp.class, null),
	DATETIME_PROP(new MultiLangEnumBridge("长日期", "InvpEntityFieldTypeEnum_24", "scmc-invp-form"), DateTimeProp.class, null),
	PICTURE_PROP(new MultiLangEnumBridge("图片", "InvpEntityFieldTypeEnum_25", "scmc-invp-form"), PictureProp.class, null),
	ICON_PROP(new MultiLangEnumBridge("图标", "InvpEntityFieldTypeEnum_26", "scmc-invp-form"), IconProp.class, null),
	BASE_DATA_PROP(new MultiLangEnumBridge("基础资料", "InvpEntityFieldTypeEnum_27", "scmc-invp-form"), BasedataProp.class, null),
	UNIT_PROP(new MultiLangEnumBridge("计量单位", "InvpEntityFieldTypeEnum_28", "scmc-invp-form"), UnitProp.class, null),
	BILL_TYPE_PROP(new MultiLangEnumBridge("单据类型", "InvpEntityFieldTypeEnum_29", "scmc-invp-form"), BillTypeProp.class, null),
	MATERIEL_PROP(new MultiLangEnumBridge("物料", "InvpEntityFieldTypeEnum_30", "scmc-invp-form"), MaterielProp.class, null),
	ITEM_CLASS_PROP(new MultiLangEnumBridge("多类别基础资料", "InvpEntityFieldTypeEnum_31", "scmc-invp-form"), ItemClassProp.class, null),
	ASSISTANT_PROP(new MultiLangEnumBridge("辅助资料", "InvpEntityFieldTypeEnum_32", "scmc-invp-form"), AssistantProp.class, null),
	ORG_PROP(new MultiLangEnumBridge("组织", "InvpEntityFieldTypeEnum_33", "scmc-invp-form"), OrgProp.class, null),
	MAIN_ORG_PROP(new MultiLangEnumBridge("主业务组织", "InvpEntityFieldTypeEnum_34", "scmc-invp-form"), MainOrgProp.class, null),
	ADDRESS_PROP(new MultiLangEnumBridge("地址", "InvpEntityFieldTypeEnum_35", "scmc-invp-form"), AddressProp.class, null),
	USER_PROP(new MultiLangEnumBridge("用户", "InvpEntityFieldTypeEnum_36", "scmc-invp-form"), UserProp.class, null),
	CREATOR_PROP(new MultiLangEnumBridge("创建人", "InvpEntityFieldTypeEnum_37", "scmc-invp-form"), CreaterProp.class, null),
	MODIFIER_PROP(new MultiLangEnumBridge("修改人", "InvpEntityFieldTypeEnum_38", "scmc-invp-form"), ModifierProp.class, null),
	CURRENCY_PROP(new MultiLangEnumBridge("币别", "InvpEntityFieldTypeEnum_39", "scmc-invp-form"), CurrencyProp.class, null),
	GROUP_PROP(new MultiLangEnumBridge("分组", "InvpEntityFieldTypeEnum_40", "scmc-invp-form"), GroupProp.class, null),
	FLEX_PROP(new MultiLangEnumBridge("弹性域", "InvpEntityFieldTypeEnum_41", "scmc-invp-form"), FlexProp.class, null);
	
	/**
	 * Label bridge for this constant; it is only resolved to text inside getName(Class).
	 */
	private MultiLangEnumBridge name ;
	/**
	 * Property class this constant labels; getName compares it with equals, so a subclass of it
	 * does not match.
	 */
	private Class<?> value;
	
	private InvpEntityFieldTypeEnum(MultiLangEnumBridge name, Class<?> value,  Object defaultValue) {
		this.name=name;
		this.value = value;
	}
	
	/**
	 * Returns the loaded label of the first constant whose class equals the argument, or null if
	 * none does. Example: getName(QtyProp.class) stops at QTY_PROP and loads its label, while a
	 * class with no constant, including a subclass of a listed class, returns null.
	 */
	public static String getName(Class<?> value) {
		String name=null;
		for(InvpEntityFieldTypeEnum s:InvpEntityFieldTypeEnum.values()) {
			// The call is made on the constant's class, which is never null, so a null argument
			// fails every comparison and yields null instead of throwing.
			if(s.getValue().equals(value)) {
				name=s.name.loadKDString();
				break;
			}
		}
		return name;
	}
	
	/**
	 * Gives the class that getName compares against.
	 */
	public Class<?> getValue() {
		return value;
	}
	
	/**
	 * The first instanceof branch that matches decides the result and passes its own class literal
	 * to getName. A property whose runtime class is only a subclass of a listed class therefore
	 * still gets the listed class's label. Null or an unmatched property falls through every
	 * branch to null.
	 */
	public static String getMetaDataFieldType(DynamicProperty dynamicProperty) {
		String fieldTypeName=null;
		// Branch order is a rule of this chain: when one listed property type extends another, the
		// more specific type must be tested above it, or the broader branch claims the instance
		// first and returns the broader label.
		if(dynamicProperty instanceof BooleanProp){
			fieldTypeName=getName(BooleanProp.class);
		}else if(dynamicProperty instanceof BaseUnitqtyProp){
			fieldTypeName=getName(BaseUnitqtyProp.class);
		}
		else if(dynamicProperty instanceof QtyProp){
			fieldTypeName=getName(QtyProp.class);
		}
		else if(dynamicProperty instanceof PriceProp){
			fieldTypeName=getName(PriceProp.class);
		}
		else if(dynamicProperty instanceof AmountProp){
			fieldTypeName=getName(AmountProp.class);
		}
		else if(dynamicProperty instanceof PrintCountProp){
			fieldTypeName=getName(PrintCountProp.class);
		}
		else if(dynamicProperty instanceof BigIntProp){
			fieldTypeName=getName(BigIntProp.class);
		}
		else if(dynamicProperty instanceof IntegerProp){
			fieldTypeName=getName(IntegerProp.class);
		}
		else if(dynamicProperty instanceof StepperProp){
			fieldTypeName=getName(StepperProp.class);
		}
		else if(dynamicProperty instanceof FormulaProp){
			fieldTypeName=getName(FormulaProp.class);
		}
		else if(dynamicProperty instanceof ExchangeRateProp){
			fieldTypeName=getName(ExchangeRateProp.class);
		}
		else if(dynamicProperty instanceof DecimalProp){
			fieldTypeName=getName(DecimalProp.class);
		}
		else if(dynamicProperty instanceof  ItemClassTypeProp){
			fieldTypeName=getName(ItemClassTypeProp.class);
		}
		else if(dynamicProperty instanceof MulComboProp){
			fieldTypeName=getName(MulComboProp.class);
		}
		else if(dynamicProperty instanceof BillStatusProp){
			fieldTypeName=getName(BillStatusProp.class);
		}
		else if(dynamicProperty instanceof ComboProp){
			fieldTypeName=getName(ComboProp.class);
		}
		else if(dynamicProperty instanceof TextAreaProp){
			fieldTypeName=getName(TextAreaProp.class);
		}
		else if(dynamicProperty instanceof LargeTextProp){
			fieldTypeName=getName(LargeTextProp.class);
		}
		else if(dynamicProperty instanceof  MuliLangTextProp){
			fieldTypeName=getName(MuliLangTextProp.class);
		}
		else if(dynamicProperty instanceof TextProp){
			fieldTypeName=getName(TextProp.class);
		}
		else if(dynamicProperty instanceof TimeProp){
			fieldTypeName=getName(TimeProp.class);
		}
		else if(dynamicProperty instanceof DateTimeProp){
			fieldTypeName=getName(DateTimeProp.class);
		}
		else if(dynamicProperty instanceof IconProp){
			fieldTypeName=getName(IconProp.class);
		}
		else if(dynamicProperty instanceof PictureProp){
			fieldTypeName=getName(PictureProp.class);
		}
		else if(dynamicProperty instanceof MainOrgProp){
			fieldTypeName=getName(MainOrgProp.class);
		}
		else if(dynamicProperty instanceof OrgProp){
			fieldTypeName=getName(OrgProp.class);
		}
		else if(dynamicProperty instanceof UnitProp){
			fieldTypeName=getName(UnitProp.class);
		}
		else if(dynamicProperty instanceof BillTypeProp){
			fieldTypeName=getName(BillTypeProp.class);
		}
		else if(dynamicProperty instanceof  MaterielProp){
			fieldTypeName=getName(MaterielProp.class);
		}
		else if(dynamicProperty instanceof ItemClassProp){
			fieldTypeName=getName(ItemClassProp.class);
		}
		else if(dynamicProperty instanceof AssistantProp){
			fieldTypeName=getName(AssistantProp.class);
		}
		else if(dynamicProperty instanceof AddressProp){
			fieldTypeName=getName(AddressProp.class);
		}
		else if(dynamicProperty instanceof ModifierProp){
			fieldTypeName=getName(ModifierProp.class);
		}
		else if(dynamicProperty instanceof CreaterProp){
			fieldTypeName=getName(CreaterProp.class);
		}else if(dynamicProperty instanceof UserProp){
			fieldTypeName=getName(UserProp.class);
		}
		else if(dynamicProperty instanceof CurrencyProp){
			fieldTypeName=getName(CurrencyProp.class);
		}
		else if(dynamicProperty instanceof GroupProp){
			fieldTypeName=getName(GroupProp.class);
		}
		else if(dynamicProperty instanceof  FlexProp){
			fieldTypeName=getName(FlexProp.class);
		}
		else if(dynamicProperty instanceof BasedataProp){
			fieldTypeName=getName(BasedataProp.class);
		}
		else if(dynamicProperty instanceof PKFieldProp){
			fieldTypeName=getName(PKFieldProp.class);
		}
		else if(dynamicProperty instanceof GeoPointProp){
			fieldTypeName=getName(GeoPointProp.class);
		}
		else if(dynamicProperty instanceof AdminDivisionProp){
			fieldTypeName=getName(AdminDivisionProp.class);
		}
		// Every branch passes a class that has its own constant, so getName finds a constant for
		// whichever branch matched; null here means the argument was null or matched no branch.
		return fieldTypeName;
	}

}
