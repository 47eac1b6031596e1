/*
 * Keeps the static lookup tables of the form component model and the checks built on them, keyed
 * by ComponentType names. A static initializer fills maps from a key to its implementing class, to
 * an external type name and back, and to physical column properties, plus the map read by
 * isSingleTypeChangeComponent; the getters rebuild their own map when it is null or empty. Many
 * predicates classify a key against fixed name lists, mostly ignoring case, and getFieldDtoClass
 * picks a DTO class per type. checkFormat judges whether a FormDataDetail holds a value and
 * normalizes it, and jsonToComponent rebuilds components from JSON through reflective setters
 * found via the class map.
 */
package com.zalmevel.common.form.component.base;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;
import com.zalmevel.common.form.biz.BusinessField;
import com.zalmevel.common.form.component.complex.ComboSelect;
import com.zalmevel.common.form.component.complex.DateInterval;
import com.zalmevel.common.form.component.complex.MatrixComponent;
import com.zalmevel.common.form.component.complex.Reserve;
import com.zalmevel.common.form.component.editable.ActivityComponent;
import com.zalmevel.common.form.component.editable.AgendaComponent;
import com.zalmevel.common.form.component.editable.AttendComponent;
import com.zalmevel.common.form.component.editable.Audio;
import com.zalmevel.common.form.component.editable.CascaderComponent;
import com.zalmevel.common.form.component.editable.CashBookComponent;
import com.zalmevel.common.form.component.editable.ChanceComponent;
import com.zalmevel.common.form.component.editable.CheckBox;
import com.zalmevel.common.form.component.editable.City;
import com.zalmevel.common.form.component.editable.ClueComponent;
import com.zalmevel.common.form.component.editable.CompetitorComponent;
import com.zalmevel.common.form.component.editable.ContactComponent;
import com.zalmevel.common.form.component.editable.ContractComponent;
import com.zalmevel.common.form.component.editable.Country;
import com.zalmevel.common.form.component.editable.CustomerComponent;
import com.zalmevel.common.form.component.editable.DataSource;
import com.zalmevel.common.form.component.editable.DateComponent;
import com.zalmevel.common.form.component.editable.Department;
import com.zalmevel.common.form.component.editable.District;
import com.zalmevel.common.form.component.editable.Document;
import com.zalmevel.common.form.component.editable.DrivingRecord;
import com.zalmevel.common.form.component.editable.Ebuilder;
import com.zalmevel.common.form.component.editable.EinvoiceComponent;
import com.zalmevel.common.form.component.editable.Email;
import com.zalmevel.common.form.component.editable.Employee;
import com.zalmevel.common.form.component.editable.EmployeeOrganization;
import com.zalmevel.common.form.component.editable.EmployeeScope;
import com.zalmevel.common.form.component.editable.EmployeeShare;
import com.zalmevel.common.form.component.editable.FileComponent;
import com.zalmevel.common.form.component.editable.FormComponent;
import com.zalmevel.common.form.component.editable.HandwritingSignature;
import com.zalmevel.common.form.component.editable.IDCard;
import com.zalmevel.common.form.component.editable.ImageCheckBox;
import com.zalmevel.common.form.component.editable.ImageComponent;
import com.zalmevel.common.form.component.editable.ImageRadioBox;
import com.zalmevel.common.form.component.editable.KpiFlowComponent;
import com.zalmevel.common.form.component.editable.Mainline;
import com.zalmevel.common.form.component.editable.Mobile;
import com.zalmevel.common.form.component.editable.ModuleComponent;
import com.zalmevel.common.form.component.editable.Money;
import com.zalmevel.common.form.component.editable.MultiTypeField;
import com.zalmevel.common.form.component.editable.ODocReceiveComponent;
import com.zalmevel.common.form.component.editable.OrderComponent;
import com.zalmevel.common.form.component.editable.PaaS;
import com.zalmevel.common.form.component.editable.Phone;
import com.zalmevel.common.form.component.editable.PositionComponent;
import com.zalmevel.common.form.component.editable.ProductionComponent;
import com.zalmevel.common.form.component.editable.ProgressBar;
import com.zalmevel.common.form.component.editable.Province;
import com.zalmevel.common.form.component.editable.QuoteComponent;
import com.zalmevel.common.form.component.editable.RadioBox;
import com.zalmevel.common.form.component.editable.Raty;
import com.zalmevel.common.form.component.editable.RelateBrowser;
import com.zalmevel.common.form.component.editable.RelateIntegrate;
import com.zalmevel.common.form.component.editable.RelateODoc;
import com.zalmevel.common.form.component.editable.RelateTag;
import com.zalmevel.common.form.component.editable.RichText;
import com.zalmevel.common.form.component.editable.Select;
import com.zalmevel.common.form.component.editable.SelectMultiple;
import com.zalmevel.common.form.component.editable.SerialNumber;
import com.zalmevel.common.form.component.editable.SignatureComponent;
import com.zalmevel.common.form.component.editable.Subcompany;
import com.zalmevel.common.form.component.editable.SwitchComponent;
import com.zalmevel.common.form.component.editable.Task;
import com.zalmevel.common.form.component.editable.Text;
import com.zalmevel.common.form.component.editable.TextArea;
import com.zalmevel.common.form.component.editable.TimeComponent;
import com.zalmevel.common.form.component.editable.TreeSelect;
import com.zalmevel.common.form.component.editable.Video;
import com.zalmevel.common.form.component.editable.Workflow;
import com.zalmevel.common.form.component.editable.WorkreportComponent;
import com.zalmevel.common.form.component.monitor.Monitor;
import com.zalmevel.common.form.component.panel.BarComponent;
import com.zalmevel.common.form.component.panel.Button;
import com.zalmevel.common.form.component.panel.ChartComponent;
import com.zalmevel.common.form.component.panel.ColumnPanel;
import com.zalmevel.common.form.component.panel.DataTable;
import com.zalmevel.common.form.component.panel.DividingLine;
import com.zalmevel.common.form.component.panel.Fold;
import com.zalmevel.common.form.component.panel.MobileInteraction;
import com.zalmevel.common.form.component.panel.NumberStatComponent;
import com.zalmevel.common.form.component.panel.Paragraph;
import com.zalmevel.common.form.component.panel.PieComponent;
import com.zalmevel.common.form.component.panel.SliderComponent;
import com.zalmevel.common.form.component.panel.SubLayout;
import com.zalmevel.common.form.component.panel.TabControl;
import com.zalmevel.common.form.component.panel.TabPanel;
import com.zalmevel.common.form.component.panel.TableComponent;
import com.zalmevel.common.form.component.panel.TableLayout;
import com.zalmevel.common.form.component.panel.TableStatComponent;
import com.zalmevel.common.form.component.panel.TbLayout;
import com.zalmevel.common.form.component.panel.TdLayout;
import com.zalmevel.common.form.data.detail.FormDataDetail;
import com.zalmevel.common.form.data.option.FormDataOption;
import com.zalmevel.common.form.data.text.FormDataText;
import com.zalmevel.common.form.dto.field.AudioFieldDto;
import com.zalmevel.common.form.dto.field.CascaderFieldDto;
import com.zalmevel.common.form.dto.field.CashBookFieldDto;
import com.zalmevel.common.form.dto.field.CheckBoxFieldDto;
import com.zalmevel.common.form.dto.field.CityFieldDto;
import com.zalmevel.common.form.dto.field.ComboSelectFieldDto;
import com.zalmevel.common.form.dto.field.CountryFieldDto;
import com.zalmevel.common.form.dto.field.CustomerFieldDto;
import com.zalmevel.common.form.dto.field.DataSourceFieldDto;
import com.zalmevel.common.form.dto.field.DateFieldDto;
import com.zalmevel.common.form.dto.field.DateIntervalFieldDto;
import com.zalmevel.common.form.dto.field.DepartmentFieldDto;
import com.zalmevel.common.form.dto.field.DistrictFieldDto;
import com.zalmevel.common.form.dto.field.DrivingRecordFieldDto;
import com.zalmevel.common.form.dto.field.EbuilderFieldDto;
import com.zalmevel.common.form.dto.field.EinvoiceFieldDto;
import com.zalmevel.common.form.dto.field.EmailFieldDto;
import com.zalmevel.common.form.dto.field.EmployeeFieldDto;
import com.zalmevel.common.form.dto.field.EmployeeOrganizationDto;
import com.zalmevel.common.form.dto.field.EmployeeScopeDto;
import com.zalmevel.common.form.dto.field.EmployeeShareFieldDto;
import com.zalmevel.common.form.dto.field.FileFieldDto;
import com.zalmevel.common.form.dto.field.FormFieldDto;
import com.zalmevel.common.form.dto.field.IdCardFieldDto;
import com.zalmevel.common.form.dto.field.ImageFieldDto;
import com.zalmevel.common.form.dto.field.MatrixFieldDto;
import com.zalmevel.common.form.dto.field.MobileFieldDto;
import com.zalmevel.common.form.dto.field.MobileInteractionFieldDto;
import com.zalmevel.common.form.dto.field.MoneyDto;
import com.zalmevel.common.form.dto.field.MonitorFieldDto;
import com.zalmevel.common.form.dto.field.MultiTypeFieldDto;
import com.zalmevel.common.form.dto.field.NumberDto;
import com.zalmevel.common.form.dto.field.ODocReceiveFieldDto;
import com.zalmevel.common.form.dto.field.PhoneFieldDto;
import com.zalmevel.common.form.dto.field.PositionFieldDto;
import com.zalmevel.common.form.dto.field.ProvinceFieldDto;
import com.zalmevel.common.form.dto.field.RateFieldDto;
import com.zalmevel.common.form.dto.field.RelateBrowserDto;
import com.zalmevel.common.form.dto.field.RelateFileFieldDto;
import com.zalmevel.common.form.dto.field.RelateIntegrateDto;
import com.zalmevel.common.form.dto.field.RelateTagDto;
import com.zalmevel.common.form.dto.field.RelationFieldDto;
import com.zalmevel.common.form.dto.field.ReserveFieldDto;
import com.zalmevel.common.form.dto.field.SelectFieldDto;
import com.zalmevel.common.form.dto.field.SelectMultipleFieldDto;
import com.zalmevel.common.form.dto.field.SerialNumberFieldDto;
import com.zalmevel.common.form.dto.field.SourceCountryFieldDto;
import com.zalmevel.common.form.dto.field.SwitchFieldDto;
import com.zalmevel.common.form.dto.field.SystemFieldDto;
import com.zalmevel.common.form.dto.field.TextAreaFieldDto;
import com.zalmevel.common.form.dto.field.TextFieldDto;
import com.zalmevel.common.form.dto.field.TimeFieldDto;
import com.zalmevel.common.form.dto.field.TreeFieldDto;
import com.zalmevel.common.form.dto.field.VideoFieldDto;
import com.zalmevel.common.form.dto.field.panel.ButtonFieldDto;
import com.zalmevel.common.form.dto.field.panel.DescribeFieldDto;
import com.zalmevel.common.form.dto.field.panel.FoldFieldDto;
import com.zalmevel.common.form.dto.field.panel.FrameFieldDto;
import com.zalmevel.common.form.dto.field.panel.LineFieldDto;
import com.zalmevel.common.form.dto.field.panel.RotationFieldDto;
import com.zalmevel.common.form.dto.field.panel.SignatureFieldDto;
import com.zalmevel.common.form.dto.field.panel.SubLayoutFieldDto;
import com.zalmevel.common.form.dto.field.panel.SubTableFieldDto;
import com.zalmevel.common.form.dto.field.panel.TabControlFieldDto;
import com.zalmevel.common.form.dto.field.physical.ext.PhysicalFieldExtDto;
import com.zalmevel.common.form.dto.subform.SubFormDto;
import com.zalmevel.common.form.enums.component.FormComponentCategory;
import com.zalmevel.common.form.util.FormUtils;
import com.zalmevel.common.form.util.FreeFormUtil;
import com.zalmevel.common.i18n.label.SystemEnv;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 组件配置
 */
public class ComponentConfig {

    /**
     * Used by the reflection helpers, which log lookup or invocation failures and then return
     * null, and by getFieldDtoClass before it rethrows.
     */
    private static final Logger logger = LoggerFactory.getLogger(ComponentConfig.class);

    /**
     * Maps a ComponentType name to the class implementing it. It is filled by initializeMap and
     * read by getComponentClass, isComponent, the class-based predicates, checkFormat and
     * jsonToComponent. Lookups are exact HashMap gets, so "text" finds nothing even though most
     * predicates accept it. Country and SourceCountry both map to Country.class, and the key
     * BaseField maps to SystemField.
     */
    private static Map<String, Class> componentMap;

    /**
     * Maps a ComponentType name to its column attributes. Every entry has "type" and "len". Some
     * entries also have "scale", a second pair under "radioType" and "radioLen", or a
     * "subColumnName" list of PhysicalFieldExtDto. Keys without an entry, such as Button or
     * RichText, make getComponentProperties return null.
     */
    private static Map<String, Map<Object, Object>> componentPropertiesMap;

    /**
     * Maps a ComponentType name to its external type name, for example Workflow to Flow or
     * DataTable to DetailTable. getComponentType falls back to the key itself, so only names that
     * differ need an entry, although many identity pairs are listed too.
     */
    private static Map<String, String> componentTypeMap;

    /**
     * Goes the other way from componentTypeMap, from external type name to enum constant, and is
     * read by getComponentKey and getStringComponentKey. It is not an exact inverse. ColumnTwo and
     * ColumnThree both lead to ColumnPanel. Names such as ColorPicker, Frequency, LoanInfo,
     * BudgetInfo, ConditionFilter and WPSEditor appear here with no forward entry.
     */
    private static Map<String, ComponentType> componentKeyMap;

    /**
     * Keys accepted by isSingleTypeChangeComponent, stored by each constant's toString. Unlike the
     * other maps, it is created at declaration and filled only from the static block. No accessor
     * rebuilds it, so initializeSingleTypeChangeMap must run before any lookup.
     */
    private static Map<String, ComponentType> singleTypeChangeMap = new HashMap<>(64);

    static {
        // Fills every map once, when the class is first used. Each initializer builds its own map
        // without reading the others, so their order does not matter. The lazy checks in the
        // getters only come into play if a map is later found null or empty.
        initializeMap();
        initializeTypeMap();
        initializeComponentKeyMap();
        initializePropertiesMap();
        initializeSingleTypeChangeMap();
    }

    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private ComponentConfig() {
    }

    /**
     * 获取组件类
     *
     * @param componentKey
     * @return
     */
    public static Class<?> getComponentClass(String componentKey) {
        // Rebuilds the map when it is null or empty. initializeMap assigns a brand-new HashMap
        // rather than adding to the old one.
        if (componentMap == null || MapUtils.isEmpty(componentMap)) {
            initializeMap();
        }
        // Returns null for keys with no registered class, for example MultiLanguage or RichText,
        // and for keys in a different case: "Text" gives Text.class, "text" gives null.
        return componentMap.get(componentKey);
    }

    /**
     * 获取组件Type类型
     *
     * @param componentKey
     * @return
     */
    public static String getComponentType(String componentKey) {
        if (componentTypeMap == null || MapUtils.isEmpty(componentTypeMap)) {
            initializeTypeMap();
        }
        // Unmapped keys come back unchanged. "Workflow" gives "Flow" and "Mainline" gives
        // "Project", while "Button", which has no entry, gives "Button".
        return componentTypeMap.getOrDefault(componentKey, componentKey);
    }

    /**
     * 获取组件key的枚举类型
     *
     * @param type
     * @return
     */
    public static ComponentType getComponentKey(String type) {
        if (componentKeyMap == null || MapUtils.isEmpty(componentKeyMap)) {
            initializeComponentKeyMap();
        }
        // Case-sensitive reverse lookup. "Flow" gives ComponentType.Workflow and "ColumnThree"
        // gives ColumnPanel, while an unknown or differently cased name gives null.
        ComponentType componentType = componentKeyMap.getOrDefault(type, null);
        return componentType;
    }
    /**
     * 获取组件key的枚举名称，未配置时返回原值
     *
     * @param type
     * @return
     */
    public static String getStringComponentKey(String type) {
        if (componentKeyMap == null || MapUtils.isEmpty(componentKeyMap)) {
            initializeComponentKeyMap();
        }
        // Returns the enum constant's name for a known external name and the input untouched
        // otherwise. "Rate" gives "Raty", "Carousel" gives "SliderComponent", and "Foo" stays
        // "Foo".
        if(componentKeyMap.containsKey(type)){
            return componentKeyMap.get(type).name();
        }
        return type;
    }

    /**
     * 获取业务字段配置的控件类型
     *
     * @param businessField
     * @return
     */
    public static String getBusinessFieldType(BusinessField businessField) {
        // businessField must not be null. The scenario config string is parsed as JSON with
        // fastjson, and its "type" entry is returned through toString. An empty config string, or
        // a type that FreeFormUtil reports as empty, yields null. A malformed config string is not
        // caught here, so the parse error reaches the caller.
        String configInfoStr = businessField.getScenarioDefConfigParam();
        if (StringUtils.isNotEmpty(configInfoStr)) {
            JSONObject configObject = JSONObject.parseObject(configInfoStr);
            if (FreeFormUtil.checkValueIsNotEmpty(configObject, "type")) {
                return configObject.get("type").toString();
            }
        }
        return null;
    }

    /**
     * 获取组件属性
     *
     * @param componentKey
     * @return
     */
    public static Map<Object, Object> getComponentProperties(String componentKey) {
        // Rebuilds the properties map if it is null or empty; like the other initializers, it
        // replaces the whole map.
        if (componentPropertiesMap == null || MapUtils.isEmpty(componentPropertiesMap)) {
            initializePropertiesMap();
        }
        // Returns the stored map itself, so a caller that changes it changes what later callers
        // see. Keys without properties, such as Button or DividingLine, give null.
        return componentPropertiesMap.get(componentKey);
    }

    /**
     * 判断组件类型
     *
     * @param componentKey
     * @param cls
     * @return
     */
    public static boolean checkComponentType(String componentKey, Class<?> cls) {
        // The key must be registered. Otherwise getComponentClass returns null, and
        // Class.isAssignableFrom(null) throws NullPointerException. The result says whether the
        // key's class is cls or a subtype of it; for example, key "Select" with Select.class gives
        // true.
        return cls.isAssignableFrom(getComponentClass(componentKey));
    }


    /**
     * 判断是否为组件对象
     *
     * @param componentKey
     * @return
     */
    public static boolean isComponent(String componentKey) {
        // A null key returns false without touching the map. The membership test is exact, so
        // "text" is not a component although "Text" is.
        if (componentKey != null) {
            if (componentMap == null || MapUtils.isEmpty(componentMap)) {
                initializeMap();
            }
            return componentMap.containsKey(componentKey);
        }
        return false;
    }


    /**
     * 是否数字组件
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isNumberComponent(String componentKey) {
        if (componentKey != null) {
            // Matches ignoring case. This set also includes Raty and ProgressBar, which
            // isNumComponent leaves out. checkFormat uses it to choose its number branch once the
            // option and text branches have not matched.
            return componentKey.equalsIgnoreCase(ComponentType.Money.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.NumberComponent.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.Monitor.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.Raty.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.ProgressBar.toString());
        }
        return false;
    }


    /**
     * 是否不需要保存字段的组件
     *
     * @param type
     * @return boolean
     */
    public static boolean notNeedSaveFieldComponent(String type) {
        if (type != null) {
            // Compares against external type names, not enum keys. Frame and MultiColumn map to
            // themselves, and Container maps to InternalContainer, which is also listed literally.
            // So "frame", "MultiColumn" and "InternalContainer" give true. The key "Container"
            // gives false, because only its external name is compared.
            return type.equalsIgnoreCase(getComponentType(ComponentType.Frame.toString())) ||
                    type.equalsIgnoreCase(getComponentType(ComponentType.MultiColumn.toString())) ||
                    type.equalsIgnoreCase(getComponentType(ComponentType.Container.toString()))
                    || type.equalsIgnoreCase("InternalContainer");

        }
        return false;
    }

    /**
     * 是否字段管理-其他组件
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isFieldManagerOtherComponent(String componentKey) {
        if (componentKey != null) {
            // Accepts both the enum key and its external type name for each of the same ten
            // components, ignoring case. For example, "Raty" and "Rate" are both true, as are
            // "SerialNumber" and "SerialNum", and "SignatureComponent" and "Sign". Where the two
            // names are the same, as for Switch or SubLayout, the second check repeats the first.
            return componentKey.equalsIgnoreCase(ComponentType.Monitor.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.Raty.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.ProgressBar.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.SubLayout.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.Switch.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.SerialNumber.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.HandwritingSignature.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.MultiTypeField.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.SignatureComponent.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.PositionComponent.toString())

                    || componentKey.equalsIgnoreCase(getComponentType(ComponentType.MultiTypeField.toString()))
                    || componentKey.equalsIgnoreCase(getComponentType(ComponentType.Monitor.toString()))
                    || componentKey.equalsIgnoreCase(getComponentType(ComponentType.Raty.toString()))
                    || componentKey.equalsIgnoreCase(getComponentType(ComponentType.ProgressBar.toString()))
                    || componentKey.equalsIgnoreCase(getComponentType(ComponentType.SubLayout.toString()))
                    || componentKey.equalsIgnoreCase(getComponentType(ComponentType.Switch.toString()))
                    || componentKey.equalsIgnoreCase(getComponentType(ComponentType.SerialNumber.toString()))
                    || componentKey.equalsIgnoreCase(getComponentType(ComponentType.HandwritingSignature.toString()))
                    || componentKey.equalsIgnoreCase(getComponentType(ComponentType.SignatureComponent.toString()))
                    || componentKey.equalsIgnoreCase(getComponentType(ComponentType.PositionComponent.toString()));
        }
        return false;
    }

    /**
     * 是否字段管理-只读组件
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isFieldManagerReadOnlyComponent(String componentKey) {
        if (componentKey != null) {
            // As in isFieldManagerOtherComponent, each of the seven components matches by enum key
            // or by external type name: "DividingLine" or "DivideLine", "SliderComponent" or
            // "Carousel", "Fold" or "Collapse". SubLayout belongs to both this set and the
            // other-components set.
            return
                    componentKey.equalsIgnoreCase(ComponentType.DividingLine.toString())
                            || componentKey.equalsIgnoreCase(ComponentType.Paragraph.toString())
                            || componentKey.equalsIgnoreCase(ComponentType.SubLayout.toString())
                            || componentKey.equalsIgnoreCase(ComponentType.SliderComponent.toString())
                            || componentKey.equalsIgnoreCase(ComponentType.MobileInteraction.toString())
                            || componentKey.equalsIgnoreCase(ComponentType.Fold.toString())
                            || componentKey.equalsIgnoreCase(ComponentType.TabControl.toString())
                            ||
                            componentKey.equalsIgnoreCase(getComponentType(ComponentType.DividingLine.toString()))
                            || componentKey.equalsIgnoreCase(getComponentType(ComponentType.Paragraph.toString()))
                            || componentKey.equalsIgnoreCase(getComponentType(ComponentType.SubLayout.toString()))
                            || componentKey.equalsIgnoreCase(getComponentType(ComponentType.SliderComponent.toString()))
                            || componentKey.equalsIgnoreCase(getComponentType(ComponentType.MobileInteraction.toString()))
                            || componentKey.equalsIgnoreCase(getComponentType(ComponentType.Fold.toString()))
                            || componentKey.equalsIgnoreCase(getComponentType(ComponentType.TabControl.toString()))
                    ;
        }
        return false;
    }

    /**
     * 是否是金额组件
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isMoneyComponent(String componentKey) {
        if (componentKey != null) {
            // Only Money matches here; NumberComponent and Monitor are included by isNumComponent.
            return
                    componentKey.equalsIgnoreCase(ComponentType.Money.toString());
        }
        return false;
    }

    /**
     * 是否是数值型组件
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isNumComponent(String componentKey) {
        if (componentKey != null) {
            // Narrower than isNumberComponent: Money, Monitor and NumberComponent count, while
            // Raty and ProgressBar do not. Only the enum name NumberComponent is accepted, not its
            // external name Number.
            return
                    ComponentType.Money.name().equalsIgnoreCase(componentKey) ||
                            ComponentType.Monitor.name().equalsIgnoreCase(componentKey) ||
                            ComponentType.NumberComponent.name().equalsIgnoreCase(componentKey);
        }
        return false;
    }

    /**
     * 是否是图片类组件
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isImageComponent(String componentKey) {
        if (componentKey != null) {
            // Covers image uploads, image option boxes and both signature keys. isFileComponent
            // also counts ImageComponent, but not the signature keys.
            return
                    componentKey.equalsIgnoreCase(ComponentType.ImageComponent.toString()) ||
                            componentKey.equalsIgnoreCase(ComponentType.SignatureComponent.toString()) ||
                            componentKey.equalsIgnoreCase(ComponentType.ImageRadioBox.toString()) ||
                            componentKey.equalsIgnoreCase(ComponentType.ImageCheckBox.toString()) ||
                            componentKey.equalsIgnoreCase(ComponentType.HandwritingSignature.toString())
                    ;
        }
        return false;
    }

    /**
     * 是否文本框组件
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isTextComponent(String componentKey) {
        if (componentKey != null) {
            // Includes TextArea and RichText. isStringComponent leaves those two out and adds
            // SignatureComponent and HandwritingSignature, so the two checks are not
            // interchangeable.
            return
                    componentKey.equalsIgnoreCase(ComponentType.Text.toString()) ||
                            componentKey.equalsIgnoreCase(ComponentType.Email.toString()) ||
                            componentKey.equalsIgnoreCase(ComponentType.Phone.toString()) ||
                            componentKey.equalsIgnoreCase(ComponentType.Mobile.toString()) ||
                            componentKey.equalsIgnoreCase(ComponentType.IDCard.toString()) ||
                            componentKey.equalsIgnoreCase(ComponentType.TextArea.toString()) ||
                            componentKey.equalsIgnoreCase(ComponentType.RichText.toString());
        }
        return false;
    }

    /**
     * 是否是多行文本组件
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isTextAreaComponent(String componentKey) {
        if (componentKey != null) {
            // A subset of isTextComponent, limited to the two multi-line kinds.
            return
                    componentKey.equalsIgnoreCase(ComponentType.TextArea.toString()) ||
                            componentKey.equalsIgnoreCase(ComponentType.RichText.toString())
                    ;
        }
        return false;
    }


    /**
     * 可加密组件列表
     *
     * @return
     */
    public static Set<ComponentType> getEncryptableComponent() {
        // Builds a new set on each call, so callers may add to or remove from it without affecting
        // anyone else. It holds the same eight constants as getCanBeDesensitizedComponentType, but
        // the two lists are separate and can change independently.
        return Sets.newHashSet(
                ComponentType.Text,
                ComponentType.TextArea,
                ComponentType.NumberComponent,
                ComponentType.Money,
                ComponentType.Email,
                ComponentType.Phone,
                ComponentType.Mobile,
                ComponentType.IDCard
        );
    }

    /**
     * 是否关联类组件或图片、文件、音视频、树形选择组件
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isHasSingleComponent(String componentKey) {
        // isRelateComponent runs first and depends on componentMap and the RelateComponent type.
        // The five other keys are matched by name, ignoring case. VideoRecord and AudioRecord are
        // the enum names registered for the Video and Audio classes.
        if (componentKey != null) {
            return
                    ComponentConfig.isRelateComponent(componentKey) ||
                            componentKey.equalsIgnoreCase(ComponentType.ImageComponent.toString()) ||
                            componentKey.equalsIgnoreCase(ComponentType.FileComponent.toString())
                            || componentKey.equalsIgnoreCase(ComponentType.VideoRecord.toString())
                            || componentKey.equalsIgnoreCase(ComponentType.AudioRecord.toString())
                            || componentKey.equalsIgnoreCase(ComponentType.TreeSelect.toString())
                    ;
        }
        return false;
    }

    /**
     * 是否是单选类型可变更组件
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isSingleTypeChangeComponent(String componentKey) {
        if (componentKey != null) {
            // Unlike most predicates, this is an exact, case-sensitive key test, and the map is
            // not rebuilt if empty. "RadioBox" gives true but "radiobox" gives false, while
            // isSelectComponent accepts both.
            return
                    singleTypeChangeMap.containsKey(componentKey);
        }
        return false;
    }

    /**
     * 是否有最大数量设置的组件（图片、文件、音视频）
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isHasMaxNumComponent(String componentKey) {
        // The same four media keys that isHasSingleComponent names, without its relate and tree
        // checks.
        if (componentKey != null) {
            return
                    componentKey.equalsIgnoreCase(ComponentType.ImageComponent.toString()) ||
                            componentKey.equalsIgnoreCase(ComponentType.FileComponent.toString())
                            || componentKey.equalsIgnoreCase(ComponentType.AudioRecord.toString())
                            || componentKey.equalsIgnoreCase(ComponentType.VideoRecord.toString())
                    ;
        }
        return false;
    }

    /**
     * 是否可以加密
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isEncryptableComponent(ComponentType componentKey) {
        // null returns false. Otherwise membership is tested on a freshly built set:
        // ComponentType.Money gives true and ComponentType.RichText gives false.
        if (componentKey == null) {
            return false;
        }
        return getEncryptableComponent().contains(componentKey);
    }


    /**
     * 可脱敏组件列表
     *
     * @return
     */
    public static Set<ComponentType> getCanBeDesensitizedComponentType() {
        // Also built anew on each call. It has the same members as the encryptable set, and a
        // change to one list does not carry over to the other.
        return Sets.newHashSet(
                ComponentType.Text,
                ComponentType.TextArea,
                ComponentType.NumberComponent,
                ComponentType.Money,
                ComponentType.Email,
                ComponentType.Phone,
                ComponentType.Mobile,
                ComponentType.IDCard
        );
    }

    /**
     * 是否可以脱敏
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean canBeDesensitizedComponentType(ComponentType componentKey) {
        // Same shape as isEncryptableComponent: null gives false, otherwise a membership test on a
        // new set.
        if (componentKey == null) {
            return false;
        }
        return getCanBeDesensitizedComponentType().contains(componentKey);
    }

    /**
     * 是否字符串类组件
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isStringComponent(String componentKey) {
        // Single-line string keys plus the two signature keys. Unlike isTextComponent, it excludes
        // TextArea and RichText.
        if (componentKey != null) {
            return
                    componentKey.equalsIgnoreCase(ComponentType.Text.toString()) ||
                            componentKey.equalsIgnoreCase(ComponentType.Email.toString()) ||
                            componentKey.equalsIgnoreCase(ComponentType.Phone.toString()) ||
                            componentKey.equalsIgnoreCase(ComponentType.Mobile.toString()) ||
                            componentKey.equalsIgnoreCase(ComponentType.IDCard.toString()) ||
                            componentKey.equalsIgnoreCase(ComponentType.SignatureComponent.toString())
                            || componentKey.equalsIgnoreCase(ComponentType.HandwritingSignature.toString())
                    ;
        }
        return false;
    }


    /**
     * 是否日期组件
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isDateComponent(String componentKey) {
        if (componentKey != null) {
            // Only DateComponent matches; isDateTimeComponent also covers TimeComponent and
            // DateInterval.
            return componentKey.equalsIgnoreCase(ComponentType.DateComponent.toString());
        }
        return false;
    }

    /**
     * 是否日期或时间组件
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isDateTimeComponent(String componentKey) {
        if (componentKey != null) {
            // DateInterval is included here, although isComPlexComponent also classifies it as a
            // complex component.
            return componentKey.equalsIgnoreCase(ComponentType.DateComponent.toString()) || componentKey.equalsIgnoreCase(ComponentType.TimeComponent.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.DateInterval.toString());
        }
        return false;
    }


    /**
     * 是否是选择框组件
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isSelectComponent(String componentKey) {
        if (componentKey != null) {
            // Besides the plain, image and multiple select kinds, this counts MultiTypeField and
            // Switch. isMultiSelectComponent and isRadioComponent both leave those two out.
            // isSaveOptionObjComponents builds on this set.
            return componentKey.equalsIgnoreCase(ComponentType.Select.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.CheckBox.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.RadioBox.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ImageCheckBox.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ImageRadioBox.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.MultiTypeField.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.SelectMultiple.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Switch.name())
                    ;
        }
        return false;
    }

    /**
     * Multi-value option keys, matched ignoring case: CheckBox, ImageCheckBox and SelectMultiple.
     * Together with isRadioComponent, it splits the select set, except for MultiTypeField and
     * Switch.
     */
    public static boolean isMultiSelectComponent(String componentKey) {
        if (componentKey != null) {
            return componentKey.equalsIgnoreCase(ComponentType.CheckBox.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ImageCheckBox.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.SelectMultiple.name())
                    ;
        }
        return false;
    }

    /**
     * Single-value option keys, matched ignoring case: Select, RadioBox and ImageRadioBox.
     */
    public static boolean isRadioComponent(String componentKey) {
        if (componentKey != null) {
            return componentKey.equalsIgnoreCase(ComponentType.Select.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.RadioBox.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ImageRadioBox.toString());
        }
        return false;
    }

    /**
     * 是否是组织架构多选多：EmployeeShare、EmployeeScope、EmployeeOrganization、EmployeeAuthShare
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isMultiTypeEmployeeComponent(String componentKey) {
        // Matched by enum name, ignoring case; each of these four keys is also in
        // isOrganizationComponent.
        if (componentKey != null) {
            return componentKey.equalsIgnoreCase(ComponentType.EmployeeShare.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.EmployeeScope.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.EmployeeOrganization.name())
                    || componentKey.equalsIgnoreCase(ComponentType.EmployeeAuthShare.name())
                    ;
        }
        return false;
    }

    /**
     * 是否是组织架构组件
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isOrganizationComponent(String componentKey) {
        // The four multi-type organization keys of isMultiTypeEmployeeComponent, plus the single
        // Employee, Department and Subcompany keys.
        if (componentKey != null) {
            return componentKey.equalsIgnoreCase(ComponentType.EmployeeShare.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.EmployeeScope.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.EmployeeOrganization.name())
                    || componentKey.equalsIgnoreCase(ComponentType.Employee.name())
                    || componentKey.equalsIgnoreCase(ComponentType.Department.name())
                    || componentKey.equalsIgnoreCase(ComponentType.Subcompany.name())
                    || componentKey.equalsIgnoreCase(ComponentType.EmployeeAuthShare.name())
                    ;
        }
        return false;
    }


    /**
     * 是否是联动框组件
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isComboSelect(String componentKey) {
        if (componentKey != null) {
            return componentKey.equalsIgnoreCase(ComponentType.ComboSelect.toString());
        }
        return false;
    }


    /**
     * 是否是文件组件
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isFileComponent(String componentKey) {
        // Counts ImageComponent as a file too, but not AudioRecord or VideoRecord;
        // isHasMaxNumComponent covers all four.
        if (componentKey != null) {
            return
                    componentKey.equalsIgnoreCase(ComponentType.FileComponent.toString()) ||
                            componentKey.equalsIgnoreCase(ComponentType.ImageComponent.toString());
        }
        return false;
    }

    /**
     * 是否是文件签名图片组件
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isFileSignatureComponent(String componentKey) {
        // The two signature keys. isImageComponent counts both as images, and isStringComponent
        // counts both as strings.
        if (componentKey != null) {
            return componentKey.equalsIgnoreCase(ComponentType.SignatureComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.HandwritingSignature.toString())
                    ;
        }
        return false;
    }

    /**
     * 是否是位置组件
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isPositionComponent(String componentKey) {
        // MobileInteraction counts as a position here. In componentPropertiesMap both keys are
        // VARCHAR 150, though only PositionComponent declares the long and lat sub-columns.
        if (componentKey != null) {
            return componentKey.equalsIgnoreCase(ComponentType.PositionComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.MobileInteraction.toString())
                    ;
        }
        return false;
    }

    /**
     * 判断Key是否为冗余组件
     *
     * @param componentKey
     * @return
     */
    public static boolean isRedundancyComponent(String componentKey) {
        // Null returns false before delegation; otherwise a key counts as redundant exactly when
        // isMultiRowsComponent accepts it.
        if (Objects.isNull(componentKey)) {
            return false;
        }
        return isMultiRowsComponent(componentKey);
    }

    /**
     * 是否是多行组件
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isMultiRowsComponent(String componentKey) {
        if (componentKey != null) {
            // A case-insensitive list of option, relation, organization, file, media, region and
            // similar keys. Entries such as checkboximg match by name only, because componentMap
            // has no class for them. isAppendComponent has a similar but shorter list.
            return componentKey.equalsIgnoreCase(ComponentType.Select.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.RadioBox.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.CheckBox.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.checkboximg.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ImageCheckBox.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ImageRadioBox.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.QuoteComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.AgendaComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.AttendComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ActivityComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ChanceComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ClueComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ComboSelect.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.CompetitorComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ContractComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.DataSource.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Department.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Employee.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.MatrixComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.KpiFlowComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Mainline.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ProductionComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ModuleComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.OrderComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.WorkreportComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.TreeSelect.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ImageComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.FileComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.FormComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.CustomerComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Subcompany.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Task.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Document.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Workflow.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Ebuilder.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.SignatureComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ODocReceiveComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ContactComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.EinvoiceComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.RelateBrowser.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.RelateIntegrate.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.CashBook.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.BaseField.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.EmployeeScope.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.EmployeeOrganization.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Cascader.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.DrivingRecord.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Country.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Province.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.City.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.District.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Reserve.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.RelateODoc.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.AudioRecord.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.VideoRecord.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.EmployeeShare.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.EmployeeAuthShare.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.MultiTypeField.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.HandwritingSignature.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.SelectMultiple.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Switch.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.RelateTag.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.SourceCountry.name())
                    ;
        }
        return false;
    }


    /**
     * 是否是单据字段分组引用的组件
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isDocListRefComponent(String componentKey) {
        // Matches FileComponent, RadioBox, Select and ImageComponent, ignoring case.
        if (componentKey != null) {
            return componentKey.equalsIgnoreCase(ComponentType.FileComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.RadioBox.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Select.toString())
                    ||
                    componentKey.equalsIgnoreCase(ComponentType.ImageComponent.toString())
                    ;
        }
        return false;
    }

    /**
     * 是否是有其它的组件（附加其他）
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isAppendComponent(String componentKey) {
        if (componentKey != null) {
            // Compared with isMultiRowsComponent, this list leaves out ImageRadioBox, ComboSelect,
            // EinvoiceComponent, BaseField, Cascader, EmployeeShare, EmployeeAuthShare,
            // MultiTypeField and SourceCountry. So "ComboSelect", for example, is multi-row but
            // not an append component.
            return componentKey.equalsIgnoreCase(ComponentType.CheckBox.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.RadioBox.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Select.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.checkboximg.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ImageCheckBox.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.QuoteComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.AgendaComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.AttendComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ActivityComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ChanceComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ClueComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.CompetitorComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ContractComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.DataSource.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Department.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Employee.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.MatrixComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.KpiFlowComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Mainline.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ProductionComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ModuleComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.OrderComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.WorkreportComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.TreeSelect.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ImageComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.FileComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.FormComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.CustomerComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Subcompany.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Task.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Document.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Workflow.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.SignatureComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Ebuilder.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ODocReceiveComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.ContactComponent.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.RelateBrowser.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.RelateIntegrate.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.CashBook.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.EmployeeScope.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.EmployeeOrganization.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.DrivingRecord.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Country.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Province.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.City.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.District.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Reserve.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.RelateODoc.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.AudioRecord.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.VideoRecord.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.HandwritingSignature.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.SelectMultiple.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.Switch.name()) ||
                    componentKey.equalsIgnoreCase(ComponentType.RelateTag.name())
                    ;
        }
        return false;
    }

    /**
     * 是否选项类组件
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isOptionComponent(String componentKey) {
        // A null or unregistered key gives a null class here (HashMap.get accepts a null key), so
        // the method returns false before the type test.
        if (getComponentClass(componentKey) == null) {
            return false;
        }
        // True when the registered class is OptionComponent or a subtype of it.
        return componentKey != null && OptionComponent.class.isAssignableFrom(getComponentClass(componentKey));
    }


    /**
     * 国家、省、市、区
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isGovComponent(String componentKey) {
        // Country, Province, City and District, plus SourceCountry, which componentMap backs with
        // the same Country class.
        return componentKey != null && (componentKey.equalsIgnoreCase(ComponentType.Country.toString()) ||
                componentKey.equalsIgnoreCase(ComponentType.Province.toString()) ||
                componentKey.equalsIgnoreCase(ComponentType.District.toString()) ||
                componentKey.equalsIgnoreCase(ComponentType.City.toString()) ||
                componentKey.equalsIgnoreCase(ComponentType.SourceCountry.toString())
        );
    }


    /**
     * 级联
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isCascaderComponent(String componentKey) {
        // Cascader together with Province, City and District. Country and SourceCountry are left
        // out, so "Country" is a region but not a cascading one.
        return componentKey != null && (componentKey.equalsIgnoreCase(ComponentType.Cascader.toString()) ||
                componentKey.equalsIgnoreCase(ComponentType.Province.toString()) ||
                componentKey.equalsIgnoreCase(ComponentType.District.toString()) ||
                componentKey.equalsIgnoreCase(ComponentType.City.toString())
        );
    }


    /**
     * 获取复合类型组件
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isComPlexComponent(String componentKey) {
        // The four keys whose classes come from the complex package: DateInterval, ComboSelect,
        // MatrixComponent and Reserve.
        return componentKey != null && (componentKey.equalsIgnoreCase(ComponentType.DateInterval.toString()) ||
                componentKey.equalsIgnoreCase(ComponentType.ComboSelect.toString()) ||
                componentKey.equalsIgnoreCase(ComponentType.MatrixComponent.toString()) ||
                componentKey.equalsIgnoreCase(ComponentType.Reserve.toString())
        );
    }


    /**
     * 获取面板类型组件
     *
     * @param componentKey componentKey
     * @return boolean
     */
    public static boolean isPanelComponent(String componentKey) {
        // Four display keys. Fold, TabControl and Button are registered panel classes but are not
        // counted here. isPanelHasDataKeyComponent adds MobileInteraction to this set.
        return componentKey != null && (componentKey.equalsIgnoreCase(ComponentType.Paragraph.toString()) ||
                componentKey.equalsIgnoreCase(ComponentType.DividingLine.toString()) ||
                componentKey.equalsIgnoreCase(ComponentType.SliderComponent.toString())
                ||
                componentKey.equalsIgnoreCase(ComponentType.SubLayout.toString())
        );
    }

    /**
     * 是否关联类组件
     *
     * @param componentKey
     * @return boolean
     */
    public static boolean isRelateComponent(String componentKey) {
        // As in isOptionComponent, a null, blank or unregistered key has no class and yields false
        // here.
        if (getComponentClass(componentKey) == null) {
            return false;
        }
        // True when the registered class is RelateComponent or a subtype; isHasSingleComponent and
        // checkFormat's option branch both rely on this type test.
        return StringUtils.isNotBlank(componentKey) && RelateComponent.class.isAssignableFrom(getComponentClass(componentKey));
    }


    /**
     * 非必填控件
     *
     * @param componentKey 组件key
     * @return
     */
    public static boolean isNotRequiredComponent(String componentKey) {
        // Uses exact equals, not equalsIgnoreCase, so "Switch" is true but "switch" is false. A
        // null key gives false, because equals(null) is false.
        return ComponentType.DividingLine.name().equals(componentKey)
                || ComponentType.Paragraph.name().equals(componentKey)
                || ComponentType.SubLayout.name().equals(componentKey)
                || ComponentType.Button.name().equals(componentKey)
                || ComponentType.SliderComponent.name().equals(componentKey)
                || ComponentType.SubTableControl.name().equals(componentKey)
                || ComponentType.Monitor.name().equals(componentKey)
                || ComponentType.SerialNumber.name().equals(componentKey)
                || ComponentType.ProgressBar.name().equals(componentKey)
                || ComponentType.Switch.name().equals(componentKey)

                ;

    }

    /**
     * 是选择框，不关联控件。
     *
     * @param componentKey
     * @return
     */
    public static boolean isOptionComponentNotRelate(String componentKey) {
        // Blank keys return false. The list is matched by name only and includes checkboximg,
        // which has no class in componentMap.
        if (StringUtils.isBlank(componentKey)) {
            return false;
        }
        // 注意，这块尽量不增加可控制范围。
        return componentKey.equalsIgnoreCase(ComponentType.RadioBox.toString()) ||
                componentKey.equalsIgnoreCase(ComponentType.CheckBox.toString()) ||
                componentKey.equalsIgnoreCase(ComponentType.Select.toString()) ||
                componentKey.equalsIgnoreCase(ComponentType.checkboximg.toString()) ||
                componentKey.equalsIgnoreCase(ComponentType.ImageCheckBox.toString()) ||
                componentKey.equalsIgnoreCase(ComponentType.ImageRadioBox.toString()) ||
                componentKey.equalsIgnoreCase(ComponentType.SelectMultiple.name()) ||
                componentKey.equalsIgnoreCase(ComponentType.Switch.name())
                ;

    }

    /**
     * 选择框 下拉框 类 带有 其他
     *
     * @param componentKey
     * @return
     */
    public static boolean isOptionComponentHasOther(String componentKey) {
        // Adds ComboSelect and TreeSelect to the plain option keys and leaves out the image
        // variants. RadioBox, CheckBox, SelectMultiple, Select and ComboSelect each have a
        // property entry with an obj sub-column tagged other; Switch and TreeSelect do not.
        if (StringUtils.isBlank(componentKey)) {
            return false;
        }
        // 注意，这块尽量不增加可控制范围。
        return componentKey.equalsIgnoreCase(ComponentType.RadioBox.toString()) ||
                componentKey.equalsIgnoreCase(ComponentType.CheckBox.toString()) ||
                componentKey.equalsIgnoreCase(ComponentType.Select.toString()) ||
                componentKey.equalsIgnoreCase(ComponentType.SelectMultiple.name()) ||
                componentKey.equalsIgnoreCase(ComponentType.Switch.name()) ||
                componentKey.equalsIgnoreCase(ComponentType.ComboSelect.name()) ||
                componentKey.equalsIgnoreCase(ComponentType.TreeSelect.name())
                ;

    }


    /**
     * 保存 option_obj （其他）
     *
     * @param componentKey
     * @return
     */
    public static boolean isSaveOptionObjComponents(String componentKey) {
        // 注意，这块尽量不增加可控制范围。
        return componentKey.equalsIgnoreCase(ComponentType.EmployeeShare.name()) ||
                componentKey.equalsIgnoreCase(ComponentType.MultiTypeField.name()) ||
                componentKey.equalsIgnoreCase(ComponentType.Workflow.name()) ||
                componentKey.equalsIgnoreCase(ComponentType.EmployeeAuthShare.name()) ||
                isSelectComponent(componentKey)
                ;
    }

    /**
     * 保存 CONTENT_OBJ
     *
     * @param componentKey
     * @return
     */
    public static boolean isSaveContentObjComponents(String componentKey) {
        if (StringUtils.isBlank(componentKey)) {
            return false;
        }
        // 注意，这块尽量不增加可控制范围。
        return false;

    }

    /**
     * 开启是否聚合
     *
     * @return
     */
    public static boolean isEnableAggregationComponents(String componentKey) {
        // componentKey must not be null, since equalsIgnoreCase is called on it directly. Of the
        // organization keys only Employee and EmployeeScope qualify, alongside
        // ODocReceiveComponent.
        return componentKey.equalsIgnoreCase(ComponentType.Employee.name()) ||
                componentKey.equalsIgnoreCase(ComponentType.EmployeeScope.name()) ||

                componentKey.equalsIgnoreCase(ComponentType.ODocReceiveComponent.name())
                ;
    }

    /**
     * 开启虚拟组织
     *
     * @return
     */
    public static boolean isEnableVirtualOrganizationComponents(String componentKey) {
        // Also requires a non-null key. Covers all seven keys of isOrganizationComponent, matched
        // ignoring case.
        return componentKey.equalsIgnoreCase(ComponentType.Employee.name()) ||
                componentKey.equalsIgnoreCase(ComponentType.EmployeeScope.name()) ||
                componentKey.equalsIgnoreCase(ComponentType.EmployeeOrganization.name()) ||

                componentKey.equalsIgnoreCase(ComponentType.EmployeeShare.name()) ||
                componentKey.equalsIgnoreCase(ComponentType.EmployeeAuthShare.name()) ||
                componentKey.equalsIgnoreCase(ComponentType.Department.name()) ||
                componentKey.equalsIgnoreCase(ComponentType.Subcompany.name())
                ;
    }

    /**
     * 图片选择框组件
     *
     * @return
     */
    public static boolean isImageSelectComponents(String componentKey) {
        // Requires a non-null key. The lowercase checkboximg and radioboximg match by name only;
        // componentMap registers just ImageCheckBox and ImageRadioBox.
        return componentKey.equalsIgnoreCase(ComponentType.checkboximg.toString()) ||
                componentKey.equalsIgnoreCase(ComponentType.radioboximg.toString()) ||
                componentKey.equalsIgnoreCase(ComponentType.ImageCheckBox.toString()) ||
                componentKey.equalsIgnoreCase(ComponentType.ImageRadioBox.toString())
                ;
    }

    /**
     * 该方法依赖 formComponentCategoryMap
     * 查看 checkFormat(dataDetail, hasRowId, formComponentCategoryMap, param)
     *
     * @param dataDetail
     * @return
     */
    @Deprecated
    public static boolean checkFormat(FormDataDetail dataDetail) {
        // Delegates with hasRowId false, which applies the stricter non-row rules.
        return checkFormat(dataDetail, false);
    }

    /**
     * 该方法依赖 formComponentCategoryMap
     * 查看 checkFormat(dataDetail, hasRowId, formComponentCategoryMap, param)
     *
     * @param dataDetail
     * @param hasRowId   是否以行维度的保存
     * @return
     */
    @Deprecated
    public static boolean checkFormat(FormDataDetail dataDetail, boolean hasRowId) {
        // Passes empty category and parameter maps. A key without a registered class therefore
        // cannot be categorized and falls through to the name-based branches.
        return checkFormat(dataDetail, hasRowId, new HashMap<>(), new HashMap<>());
    }

    /**
     * Returns whether the detail carries a value, choosing a branch by the key's registered class
     * or, if there is none, by its category in formComponentCategoryMap. hasRowId selects looser
     * per-row rules that accept empty values and normalize them. The detail itself is also
     * changed: text moves into dataText, blank content may be set to null, and an empty options
     * list may be added.
     */
    public static boolean checkFormat(FormDataDetail dataDetail, boolean hasRowId, Map<String, String> formComponentCategoryMap, Map<String, Object> param) {
        // Starts false, so a detail without a field or component key, or one that no branch
        // accepts, is reported as not checked.
        boolean isCheck = false;
        // The detail, its form field and a non-empty component key are all required; missing any
        // of them leaves the result false.
        if (dataDetail != null && dataDetail.getFormField() != null && !StringUtils.isEmpty(dataDetail.getFormField().getComponentKey())) {
            String componentKey = dataDetail.getFormField().getComponentKey();
            Class componentClass = ComponentConfig.getComponentClass(componentKey);
            String formComponentCategory = "";
            // The category map is consulted only for keys with no registered class. For example,
            // an unregistered key "Custom1" mapped to "Relate" enters the option branch below.
            // Categories are compared ignoring case.
            if (componentClass == null && formComponentCategoryMap.containsKey(componentKey)) {
                formComponentCategory = formComponentCategoryMap.get(componentKey);
            }

            // Option-style branch. It takes unregistered keys of category Relate, Select or File,
            // and registered classes that are or extend one of the listed types. Values here are
            // judged by their option rows rather than by content.
            if (
                    (componentClass == null && FormComponentCategory.Relate.name().equalsIgnoreCase(formComponentCategory)) ||
                            (componentClass == null && FormComponentCategory.Select.name().equalsIgnoreCase(formComponentCategory)) ||
                            (componentClass == null && FormComponentCategory.File.name().equalsIgnoreCase(formComponentCategory)) ||
                            ((componentClass != null) && (
                                    RelateComponent.class.isAssignableFrom(componentClass)
                                            || CheckBox.class.isAssignableFrom(componentClass)
                                            || SelectMultiple.class.isAssignableFrom(componentClass)
                                            || RadioBox.class.isAssignableFrom(componentClass)
                                            || Select.class.isAssignableFrom(componentClass)
                                            || Video.class.isAssignableFrom(componentClass)
                                            || Audio.class.isAssignableFrom(componentClass)
                                            || TreeSelect.class.isAssignableFrom(componentClass)
                                            || FileComponent.class.isAssignableFrom(componentClass)
                                            || ImageComponent.class.isAssignableFrom(componentClass)
                                            || SignatureComponent.class.isAssignableFrom(componentClass)
                                            || CascaderComponent.class.isAssignableFrom(componentClass)
                                            || MultiTypeField.class.isAssignableFrom(componentClass)
                                            || HandwritingSignature.class.isAssignableFrom(componentClass)
                                            || SwitchComponent.class.isAssignableFrom(componentClass)))
            ) {
                // getDataOptions may return null; CollectionUtils.isNotEmpty treats null and empty
                // alike, so both go to the else branch.
                List<FormDataOption> dataOptions = dataDetail.getDataOptions();
                if (CollectionUtils.isNotEmpty(dataOptions)) {
                    // Every option must be non-null with a non-null id. One bad entry sets the
                    // result to false and stops the loop. Options with ids 5 and 7 give true; an
                    // id 5 followed by a null id gives false.
                    for (FormDataOption option : dataOptions) {
                        if (option != null && option.getOptionId() != null) {
                            isCheck = true;
                        } else {
                            isCheck = false;
                            break;
                        }
                    }
                } else {
                    // 按行保存时
                    if (hasRowId) {
                        // 选项列表可能为空，有内容时补一个空列表
                        if (dataOptions == null && dataDetail.getContent() != null) {
                            // Per-row saving accepts an empty selection. A null list is replaced
                            // by an empty one only when content is present. Without hasRowId, an
                            // empty or null list leaves the result false.
                            dataDetail.setDataOptions(new ArrayList<>());
                        }
                        isCheck = true;
                    }
                }
                // 代表需要复制数据，无需校验
                if (dataDetail.getNeedCopy() != null && dataDetail.getNeedCopy()) {
                    // A needCopy flag of true overrides the option checks, so even a list with a
                    // null id passes. A null flag counts as false.
                    isCheck = true;
                }

                // 校验 文本类型组件
            } else if (
                    (componentClass == null && FormComponentCategory.RichText.name().equalsIgnoreCase(formComponentCategory)) ||
                    (componentClass != null && (TextArea.class.isAssignableFrom(componentClass)
                            || RichText.class.isAssignableFrom(componentClass)))) {
                // Reached for TextArea and RichText classes, or for an unregistered key of
                // category RichText. The key RichText has no entry in componentMap, so without
                // that category it skips this branch and ends in the final else.
                if (hasRowId) {
                    // 当前内容为空，将content内容放入其中
                    if (dataDetail.getDataText() == null || StringUtils.isBlank(dataDetail.getDataText().getContent())) {
                        // Per row, a missing dataText or one with blank content is rebuilt from
                        // the detail's content, with contentObj serialized to JSON text by
                        // fastjson. This happens even when both are null.
                        FormDataText dataText = new FormDataText();
                        dataText.setContent(dataDetail.getContent());
                        dataText.setContentObj(dataDetail.getContentObj() != null ? JSONObject.toJSONString(dataDetail.getContentObj()) : null);
                        dataDetail.setDataText(dataText);
                    }
                    if (dataDetail.getDataText() != null) {

                        // 富文本内容为空时用文本内容填充
                        if (dataDetail.getDataText().getContent() != null
                                && StringUtils.isBlank(dataDetail.getDataText().getRichContent())) {
                            // Fills richContent from the plain content when it is blank, so the
                            // saved text has both forms.
                            dataDetail.getDataText().setRichContent(dataDetail.getDataText().getContent());
                        }

                        // Per row, the result is true whenever dataText exists, whether or not it
                        // holds any text.
                        isCheck = true;
                    }
                } else {
                    // Without a row id, a new dataText is built only if the detail has non-empty
                    // content or a contentObj. Content "  " alone builds one; content "" with no
                    // contentObj does not.
                    if ((dataDetail.getDataText() == null || StringUtils.isBlank(dataDetail.getDataText().getContent()))
                            && (!StringUtils.isEmpty(dataDetail.getContent()) || dataDetail.getContentObj() != null)) {
                        FormDataText dataText = new FormDataText();
                        dataText.setContent(dataDetail.getContent());
                        dataText.setContentObj(dataDetail.getContentObj() != null ? JSONObject.toJSONString(dataDetail.getContentObj()) : null);
                        dataDetail.setDataText(dataText);
                    }

                    // Passes only if dataText has non-blank content or rich content. Continuing
                    // the example, a dataText holding "  " gives false.
                    if (dataDetail.getDataText() != null && (StringUtils.isNotBlank(dataDetail.getDataText().getContent()) || StringUtils.isNotBlank(dataDetail.getDataText().getRichContent()))) {

                        // 富文本内容为空时用文本内容填充
                        if (StringUtils.isNotBlank(dataDetail.getDataText().getContent()) && !StringUtils.isNotBlank(dataDetail.getDataText().getRichContent())) {
                            // As in the per-row case, blank rich content is copied from the plain
                            // content.
                            FormDataText dataText = dataDetail.getDataText();
                            dataText.setRichContent(dataText.getContent());
                        }

                        isCheck = true;
                    }
                }
                // Content is cleared in both sub-branches, even when the result is false, so after
                // this call the text lives only in dataText.
                dataDetail.setContent(null);
            } else if ((FormComponentCategory.Number.name().equalsIgnoreCase(formComponentCategory) || (ComponentConfig.isNumberComponent(componentKey)))) {
                // Reached for category Number or any key isNumberComponent accepts: Money,
                // NumberComponent, Monitor, Raty or ProgressBar. Per row, a blank string becomes
                // null and the detail passes. Otherwise content must be non-blank: "" fails and
                // "0" passes.
                if (hasRowId) {
                    if (dataDetail.getContent() != null && StringUtils.isBlank(dataDetail.getContent())) dataDetail.setContent(null);
                    isCheck = true;
                } else {
                    isCheck = !StringUtils.isBlank(dataDetail.getContent()) ? true : false;
                }
            } else if (componentClass != null && MobileInteraction.class.isAssignableFrom(componentClass)) {
                // A MobileInteraction class returns false at once, so needCopy and content are
                // never examined.
                return false;
            } else if (componentClass != null && Text.class.isAssignableFrom(componentClass)) {
                // Text class or a subclass. Per row every value passes, and blank content such as
                // "" or "  " is set to null first.
                if (hasRowId) {
                    if (StringUtils.isBlank(dataDetail.getContent())) {
                        isCheck = true;
                        dataDetail.setContent(null);
                    } else if(!StringUtils.isBlank(dataDetail.getContent())){
                        isCheck = true;
                    }
                } else {
                    // Without a row id, any one of these is enough: non-blank content, a non-null
                    // contentObj, or non-blank dataText content.
                    if (!StringUtils.isBlank(dataDetail.getContent())) isCheck = true;
                    if (dataDetail.getContentObj() != null) isCheck = true;
                    if (dataDetail.getDataText() != null && !StringUtils.isBlank(dataDetail.getDataText().getContent())) {
                        isCheck = true;
                    }
                }
            } else if (ComponentType.MultiLanguage.name().equals(componentKey)) {
                // Matched by exact key, and only null is tested, so content "" still counts.
                if (dataDetail.getContent() != null || dataDetail.getContentObj() != null) {
                    isCheck = true;
                }
            } else {
                // Fallback branch for every other key. Per row, non-null content (even "") or
                // non-null dataText content passes. Otherwise the same non-row rules as the Text
                // branch apply.
                if (hasRowId) {
                    if (dataDetail.getContent() != null) isCheck = true;
                    if (dataDetail.getDataText() != null && dataDetail.getDataText().getContent() != null) {
                        isCheck = true;
                    }
                } else {
                    if (!StringUtils.isBlank(dataDetail.getContent())) isCheck = true;
                    if (dataDetail.getContentObj() != null) isCheck = true;
                    if (dataDetail.getDataText() != null && !StringUtils.isBlank(dataDetail.getDataText().getContent())) {
                        isCheck = true;
                    }

                }
            }
        }
        return isCheck;
    }

    /**
     * Looks up a public method by name and by the runtime classes of args, then calls it on owner.
     * args and each element must be non-null, because getClass is called on them outside the try.
     * Parameter types must match exactly, so an Integer argument finds neither a method declared
     * with int nor one declared with Object. A failed lookup or invocation is logged and null
     * returned, which looks the same as a method that returned null.
     */
    public static Object invokeMethod(Object owner, String methodName,
                                      Object[] args) {


        Class ownerClass = owner.getClass();
        Class[] argsClass = new Class[args.length];
        int argsLength = args.length;

        for (int i = 0; i < argsLength; i++) {
            argsClass[i] = args[i].getClass();
        }
        Method method = null;
        try {
            method = ownerClass.getMethod(methodName, argsClass);
            // An exception thrown inside the target method arrives wrapped in
            // InvocationTargetException and is caught below like a lookup failure.
            return method.invoke(owner, args);
        } catch (Exception e) {
            logger.error("error", e);
        }
        return null;
    }

    /**
     * No-argument variant: finds a public zero-parameter method by name on owner's runtime class.
     * owner must be non-null. Failures are logged and give null.
     */
    public static Object invokeMethod(Object owner, String methodName) {

        Class ownerClass = owner.getClass();
        Method method = null;
        try {
            method = ownerClass.getMethod(methodName);
            return method.invoke(owner);
        } catch (Exception e) {
            logger.error("error", e);
        }
        return null;
    }

    /**
     * Static variant: looks the method up on clazz and invokes it with a null receiver. A null
     * argument is allowed here and leaves a null entry in the parameter-type array instead of
     * throwing at getClass; args itself must still be non-null.
     */
    public static Object invokeStaticMethod(Class clazz, String methodName,
                                            Object[] args) {
        Class[] argsClass = new Class[args.length];
        int argsLength = args.length;

        for (int i = 0; i < argsLength; i++) {
            if (args[i] != null) {
                argsClass[i] = args[i].getClass();
            } else {
                argsClass[i] = null;
            }

        }
        Method method = null;
        try {
            method = clazz.getMethod(methodName, argsClass);
            // A null receiver works only for a static method. For an instance method,
            // Method.invoke throws NullPointerException, which the catch logs.
            return method.invoke(null, args);
        } catch (Exception e) {
            logger.error("error", e);
        }
        return null;
    }

    /**
     * The JSON text must describe a single object with a registered componentKey. An array yields
     * a List, and non-JSON text yields the text itself; either one makes this cast throw
     * ClassCastException.
     */
    public static Component jsonToComponent(String json) throws Exception {
        Object object = complexJsonToComponent(json);
        return (Component) object;
    }

    /**
     * Converts JSON text recursively: an array becomes a List of converted elements, an object
     * becomes a component instance, and anything else comes back as the original string. It tries
     * an array parse first; the JSONException from that attempt triggers an object parse, and a
     * second JSONException triggers the raw-text fallback.
     */
    private static Object complexJsonToComponent(String json) throws Exception {
        try {
            JSONArray jsonArray = new JSONArray(json);
            List<Object> components = new ArrayList<Object>();
            for (int i = 0; i < jsonArray.length(); i++) {
                Object obj = jsonArray.get(i);
                // Each element is turned back into text and converted again. Nested object text
                // yields an instance, while a scalar such as 5 fails both parses and comes back as
                // the string "5".
                Object component = complexJsonToComponent(obj.toString());
                components.add(component);
            }
            return components;
        } catch (JSONException e) {
            try {
                org.json.JSONObject jsonObject = new org.json.JSONObject(json);
                // org.json's get throws JSONException when componentKey is missing, and the inner
                // catch turns that into returning the raw JSON text. A non-string componentKey
                // fails the cast with ClassCastException instead.
                String componentKey = (String) jsonObject.get("componentKey");
                // An unknown key gives a null class, and c.getMethods then throws
                // NullPointerException, which neither catch handles.
                Class c = ComponentConfig.getComponentClass(componentKey);
                Map<String, Method> methodMap = new HashMap<>(16);
                Method[] methods = c.getMethods();
                // Class.newInstance needs an accessible no-argument constructor; any failure
                // propagates through the throws clause.
                Object instance = c.newInstance();

                for (Method method : methods) {
                    String name = method.getName();
                    if (name.startsWith("set")) {
                        // Setters are keyed by the upper-cased text after "set": setComponentKey
                        // becomes COMPONENTKEY, so JSON keys match regardless of case. With
                        // overloaded setters the last one returned by getMethods wins, and that
                        // order is not specified.
                        methodMap.put(name.substring(3).toUpperCase(), method);
                    }
                }
                Iterator keyIter = jsonObject.keys();
                while (keyIter.hasNext()) {
                    String key = (String) keyIter.next();
                    Object value = jsonObject.get(key);
                    // JSON keys without a matching setter are skipped without any message.
                    Method method = methodMap.get(key.toUpperCase());
                    if (method != null) {
                        // Only the first parameter is read, so every matched setter is treated as
                        // taking one argument.
                        Class<?> parameterType = method.getParameterTypes()[0];
                        // JSONObject.NULL prints as "null", so JSON nulls, and also the string
                        // "null", leave the property untouched and are only logged.
                        if ("null".equals(value.toString())) {
                            logger.info("value.toString()={}", value);
                        } else {
                            // Primitive and boxed int, long and boolean are converted from the
                            // value's text. "12" sets 12, while "12.5" throws
                            // NumberFormatException out of this method. Boolean.valueOf turns
                            // anything except "true", in any case, into false.
                            if ("int".equals(parameterType.getName())) {
                                method.invoke(instance, Integer.parseInt(value.toString()));
                            } else if ("long".equals(parameterType.getName())) {
                                method.invoke(instance, Long.parseLong(value.toString()));
                            } else if ("boolean".equals(parameterType.getName())) {
                                method.invoke(instance, Boolean.valueOf(value.toString()));
                            } else if (parameterType == Integer.class) {
                                method.invoke(instance, Integer.parseInt(value.toString()));
                            } else if (parameterType == Long.class) {
                                method.invoke(instance, Long.parseLong(value.toString()));
                            } else if (parameterType == Boolean.class) {
                                method.invoke(instance, Boolean.valueOf(value.toString()));
                            } else if (parameterType == String.class) {
                                method.invoke(instance, value.toString());
                            } else {
                                // Any other parameter type receives the recursive result: a nested
                                // object becomes a component, an array a List, and a scalar its
                                // string. If that result does not fit the parameter, invoke throws
                                // IllegalArgumentException, which propagates.
                                value = complexJsonToComponent(value.toString());
                                method.invoke(instance, value);
                            }
                        }
                    }
                }
                return instance;
            } catch (JSONException e1) {
                // Text that is neither a JSON array nor a JSON object is returned unchanged.
                return json;
            }
        }
    }

    /**
     * Assigns a fresh map each time, so a rebuild replaces any earlier entries; keys are enum
     * names.
     */
    private static void initializeMap() {
        componentMap = new HashMap<>(16);
        componentMap.put(ComponentType.Text.name(), Text.class);
        componentMap.put(ComponentType.TextArea.name(), TextArea.class);
        componentMap.put(ComponentType.RadioBox.name(), RadioBox.class);
        componentMap.put(ComponentType.CheckBox.name(), CheckBox.class);
        componentMap.put(ComponentType.Select.name(), Select.class);
        componentMap.put(ComponentType.ComboSelect.name(), ComboSelect.class);
        componentMap.put(ComponentType.Option.name(), Option.class);
        componentMap.put(ComponentType.DateComponent.name(), DateComponent.class);
        componentMap.put(ComponentType.DateInterval.name(), DateInterval.class);
        // Written fully qualified so that the simple name does not resolve to java.lang.Number.
        componentMap.put(ComponentType.NumberComponent.name(), com.zalmevel.common.form.component.editable.Number.class);
        componentMap.put(ComponentType.Money.name(), Money.class);
        componentMap.put(ComponentType.Email.name(), Email.class);
        componentMap.put(ComponentType.Mobile.name(), Mobile.class);
        componentMap.put(ComponentType.Phone.name(), Phone.class);
        componentMap.put(ComponentType.DividingLine.name(), DividingLine.class);
        componentMap.put(ComponentType.ColumnPanel.name(), ColumnPanel.class);
        componentMap.put(ComponentType.tabpanel.name(), TabPanel.class);
        componentMap.put(ComponentType.DataTable.name(), DataTable.class);
        componentMap.put(ComponentType.Paragraph.name(), Paragraph.class);
        componentMap.put(ComponentType.Department.name(), Department.class);
        componentMap.put(ComponentType.Employee.name(), Employee.class);
        componentMap.put(ComponentType.FileComponent.name(), FileComponent.class);
        componentMap.put(ComponentType.ImageComponent.name(), ImageComponent.class);
        componentMap.put(ComponentType.BarComponent.name(), BarComponent.class);
        componentMap.put(ComponentType.PieComponent.name(), PieComponent.class);
        componentMap.put(ComponentType.ChartComponent.name(), ChartComponent.class);
        componentMap.put(ComponentType.TableStatComponent.name(), TableStatComponent.class);
        componentMap.put(ComponentType.NumberStatComponent.name(), NumberStatComponent.class);
        componentMap.put(ComponentType.TableComponent.name(), TableComponent.class);
        componentMap.put(ComponentType.Monitor.name(), Monitor.class);
        componentMap.put(ComponentType.Mainline.name(), Mainline.class);
        componentMap.put(ComponentType.TableLayout.name(), TableLayout.class);
        componentMap.put(ComponentType.TdLayout.name(), TdLayout.class);
        componentMap.put(ComponentType.Raty.name(), Raty.class);
        componentMap.put(ComponentType.Task.name(), Task.class);
        componentMap.put(ComponentType.Document.name(), Document.class);
        componentMap.put(ComponentType.Workflow.name(), Workflow.class);
        componentMap.put(ComponentType.FormComponent.name(), FormComponent.class);
        componentMap.put(ComponentType.CustomerComponent.name(), CustomerComponent.class);
        componentMap.put(ComponentType.ContactComponent.name(), ContactComponent.class);
        componentMap.put(ComponentType.ChanceComponent.name(), ChanceComponent.class);
        componentMap.put(ComponentType.ProductionComponent.name(), ProductionComponent.class);
        componentMap.put(ComponentType.ContractComponent.name(), ContractComponent.class);
        componentMap.put(ComponentType.DataSource.name(), DataSource.class);
        componentMap.put(ComponentType.ImageCheckBox.name(), ImageCheckBox.class);
        componentMap.put(ComponentType.ImageRadioBox.name(), ImageRadioBox.class);
        componentMap.put(ComponentType.SerialNumber.name(), SerialNumber.class);
        componentMap.put(ComponentType.PositionComponent.name(), PositionComponent.class);
        componentMap.put(ComponentType.EinvoiceComponent.name(), EinvoiceComponent.class);
        componentMap.put(ComponentType.SignatureComponent.name(), SignatureComponent.class);
        componentMap.put(ComponentType.AgendaComponent.name(), AgendaComponent.class);
        componentMap.put(ComponentType.TabControl.name(), TabControl.class);
        componentMap.put(ComponentType.TbLayout.name(), TbLayout.class);
        componentMap.put(ComponentType.IDCard.name(), IDCard.class);
        componentMap.put(ComponentType.ProgressBar.name(), ProgressBar.class);
        componentMap.put(ComponentType.ModuleComponent.name(), ModuleComponent.class);
        componentMap.put(ComponentType.ClueComponent.name(), ClueComponent.class);
        componentMap.put(ComponentType.Fold.name(), Fold.class);
        componentMap.put(ComponentType.OrderComponent.name(), OrderComponent.class);
        componentMap.put(ComponentType.SubTableControl.name(), SubTableControl.class);
        componentMap.put(ComponentType.SliderComponent.name(), SliderComponent.class);
        componentMap.put(ComponentType.ActivityComponent.name(), ActivityComponent.class);
        componentMap.put(ComponentType.TimeComponent.name(), TimeComponent.class);
        componentMap.put(ComponentType.TreeSelect.name(), TreeSelect.class);
        componentMap.put(ComponentType.WorkreportComponent.name(), WorkreportComponent.class);
        componentMap.put(ComponentType.Button.name(), Button.class);
        componentMap.put(ComponentType.CompetitorComponent.name(), CompetitorComponent.class);
        componentMap.put(ComponentType.MatrixComponent.name(), MatrixComponent.class);
        componentMap.put(ComponentType.KpiFlowComponent.name(), KpiFlowComponent.class);
        componentMap.put(ComponentType.PaaS.name(), PaaS.class);
        componentMap.put(ComponentType.Ebuilder.name(), Ebuilder.class);
        componentMap.put(ComponentType.QuoteComponent.name(), QuoteComponent.class);
        componentMap.put(ComponentType.AttendComponent.name(), AttendComponent.class);
        componentMap.put(ComponentType.ODocReceiveComponent.name(), ODocReceiveComponent.class);
        componentMap.put(ComponentType.Subcompany.name(), Subcompany.class);
        componentMap.put(ComponentType.RelateBrowser.name(), RelateBrowser.class);
        componentMap.put(ComponentType.RelateIntegrate.name(), RelateIntegrate.class);
        // SystemField, Option and SubTableControl are not imported, so they resolve from this
        // package.
        componentMap.put(ComponentType.BaseField.name(), SystemField.class);
        componentMap.put(ComponentType.Switch.name(), SwitchComponent.class);
        componentMap.put(ComponentType.CashBook.name(), CashBookComponent.class);
        componentMap.put(ComponentType.EmployeeScope.name(), EmployeeScope.class);
        componentMap.put(ComponentType.EmployeeOrganization.name(), EmployeeOrganization.class);
        componentMap.put(ComponentType.Cascader.name(), CascaderComponent.class);
        componentMap.put(ComponentType.RelateTag.name(), RelateTag.class);
        componentMap.put(ComponentType.DrivingRecord.name(), DrivingRecord.class);
        componentMap.put(ComponentType.Country.name(), Country.class);
        componentMap.put(ComponentType.Province.name(), Province.class);
        componentMap.put(ComponentType.City.name(), City.class);
        componentMap.put(ComponentType.District.name(), District.class);
        componentMap.put(ComponentType.Reserve.name(), Reserve.class);
        componentMap.put(ComponentType.RelateODoc.name(), RelateODoc.class);
        componentMap.put(ComponentType.MobileInteraction.name(), MobileInteraction.class);
        // The enum names AudioRecord and VideoRecord map to the Audio and Video classes that
        // checkFormat tests against.
        componentMap.put(ComponentType.AudioRecord.name(), Audio.class);
        componentMap.put(ComponentType.VideoRecord.name(), Video.class);
        componentMap.put(ComponentType.EmployeeShare.name(), EmployeeShare.class);
        componentMap.put(ComponentType.MultiTypeField.name(), MultiTypeField.class);
        componentMap.put(ComponentType.HandwritingSignature.name(), HandwritingSignature.class);
        componentMap.put(ComponentType.SelectMultiple.name(), SelectMultiple.class);
        componentMap.put(ComponentType.SubLayout.name(), SubLayout.class);
        // 来源国家与国家使用同一组件类
        componentMap.put(ComponentType.SourceCountry.name(), Country.class);
    }

    /**
     * Each entry is built with FormUtils' chained put and builder, and the whole map is replaced
     * on every call. For DECIMAL and DOUBLE entries, "len" and "scale" give precision and scale;
     * NumberComponent, for example, is DECIMAL 38,15.
     */
    private static void initializePropertiesMap() {
        componentPropertiesMap = new HashMap<>(16);
        // Text is VARCHAR 100 and TextArea is MEDIUMTEXT. Further down, Email is VARCHAR 50,
        // Mobile and IDCard are VARCHAR 20, and Phone is VARCHAR 100.
        componentPropertiesMap.put(ComponentType.Text.name(), FormUtils.newHashMap()
                .put("type", "VARCHAR")
                .put("len", 100)
                .builder());
        componentPropertiesMap.put(ComponentType.TextArea.name(), FormUtils.newHashMap()
                .put("type", "MEDIUMTEXT")
                .put("len", 16)
                .builder());
        // RadioBox, CheckBox, SelectMultiple, Select, ComboSelect and MatrixComponent each carry
        // the same obj MEDIUMTEXT 16 sub-column with the tag other and a trailing true.
        // Single-value RadioBox and Select use VARCHAR 64, while multi-value CheckBox and
        // SelectMultiple use TEXT.
        componentPropertiesMap.put(ComponentType.RadioBox.name(), FormUtils.newHashMap()
                .put("type", "VARCHAR")
                .put("len", 64)
                .put("subColumnName", FormUtils.newArrayList(new PhysicalFieldExtDto("obj", "MEDIUMTEXT", 16, "other", true)))
                .builder());
        componentPropertiesMap.put(ComponentType.CheckBox.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("subColumnName", FormUtils.newArrayList(new PhysicalFieldExtDto("obj", "MEDIUMTEXT", 16, "other", true)))
                .builder());
        componentPropertiesMap.put(ComponentType.SelectMultiple.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("subColumnName", FormUtils.newArrayList(new PhysicalFieldExtDto("obj", "MEDIUMTEXT", 16, "other", true)))
                .builder());
        componentPropertiesMap.put(ComponentType.Select.name(), FormUtils.newHashMap()
                .put("type", "VARCHAR")
                .put("len", 64)
                .put("subColumnName", FormUtils.newArrayList(new PhysicalFieldExtDto("obj", "MEDIUMTEXT", 16, "other", true)))
                .builder());
        componentPropertiesMap.put(ComponentType.ComboSelect.name(), FormUtils.newHashMap()
                .put("type", "VARCHAR")
                .put("len", 200)
                .put("subColumnName", FormUtils.newArrayList(new PhysicalFieldExtDto("obj", "MEDIUMTEXT", 16, "other", true)))
                .builder());
        // Option is stored as DECIMAL 20 with scale 0.
        componentPropertiesMap.put(ComponentType.Option.name(), FormUtils.newHashMap()
                .put("type", "DECIMAL")
                .put("len", 20)
                .put("scale", 0)
                .builder());
        componentPropertiesMap.put(ComponentType.DateComponent.name(), FormUtils.newHashMap()
                .put("type", "VARCHAR")
                .put("len", 25)
                .builder());
        componentPropertiesMap.put(ComponentType.DateInterval.name(), FormUtils.newHashMap()
                .put("type", "VARCHAR")
                .put("len", 25)
                .builder());
        componentPropertiesMap.put(ComponentType.NumberComponent.name(), FormUtils.newHashMap()
                .put("type", "DECIMAL")
                .put("len", 38)
                .put("scale", 15)
                .builder());
        // Money is sized like NumberComponent and adds a cur VARCHAR 15 sub-column tagged type.
        componentPropertiesMap.put(ComponentType.Money.name(), FormUtils.newHashMap()
                .put("type", "DECIMAL")
                .put("len", 38)
                .put("scale", 15)
                .put("subColumnName", FormUtils.newArrayList(new PhysicalFieldExtDto("cur", "VARCHAR", 15, "type")))
                .builder());
        componentPropertiesMap.put(ComponentType.Email.name(), FormUtils.newHashMap()
                .put("type", "VARCHAR")
                .put("len", 50)
                .builder());
        componentPropertiesMap.put(ComponentType.Mobile.name(), FormUtils.newHashMap()
                .put("type", "VARCHAR")
                .put("len", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.Phone.name(), FormUtils.newHashMap()
                .put("type", "VARCHAR")
                .put("len", 100)
                .builder());
        // Department, Employee and Subcompany use MEDIUMTEXT with a BIGINT 20 radio pair, whereas
        // most relation keys below use TEXT with that pair.
        componentPropertiesMap.put(ComponentType.Department.name(), FormUtils.newHashMap()
                .put("type", "MEDIUMTEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.Employee.name(), FormUtils.newHashMap()
                .put("type", "MEDIUMTEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.FileComponent.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.ImageComponent.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.NumberStatComponent.name(), FormUtils.newHashMap()
                .put("type", "DECIMAL")
                .put("len", 38)
                .put("scale", 15)
                .builder());
        componentPropertiesMap.put(ComponentType.Monitor.name(), FormUtils.newHashMap()
                .put("type", "DECIMAL")
                .put("len", 38)
                .put("scale", 15)
                .builder());
        componentPropertiesMap.put(ComponentType.Mainline.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        // Raty is DOUBLE 3,1, and ProgressBar below is DOUBLE 4,1, one digit wider.
        componentPropertiesMap.put(ComponentType.Raty.name(), FormUtils.newHashMap()
                .put("type", "DOUBLE")
                .put("len", 3).put("scale", 1)
                .builder());
        componentPropertiesMap.put(ComponentType.Task.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.Document.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        // Workflow's obj sub-column carries the tag optionObj without the trailing flag, like the
        // organization keys further down.
        componentPropertiesMap.put(ComponentType.Workflow.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .put("subColumnName", FormUtils.newArrayList(new PhysicalFieldExtDto("obj", "MEDIUMTEXT", 16, "optionObj")))
                .builder());
        componentPropertiesMap.put(ComponentType.FormComponent.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.CustomerComponent.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.ContactComponent.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.ChanceComponent.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.ProductionComponent.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.ContractComponent.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.DataSource.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        // ImageCheckBox pairs TEXT with a VARCHAR 64 radio pair, while ImageRadioBox below is a
        // plain VARCHAR 64.
        componentPropertiesMap.put(ComponentType.ImageCheckBox.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "VARCHAR")
                .put("radioLen", 64)
                .builder());
        componentPropertiesMap.put(ComponentType.ImageRadioBox.name(), FormUtils.newHashMap()
                .put("type", "VARCHAR")
                .put("len", 64)
                .builder());
        componentPropertiesMap.put(ComponentType.SerialNumber.name(), FormUtils.newHashMap()
                .put("type", "VARCHAR")
                .put("len", 200)
                .builder());
        // Two DOUBLE 9,6 sub-columns, long and lat, tagged longitude and latitude, sit beside the
        // VARCHAR 150 main column.
        componentPropertiesMap.put(ComponentType.PositionComponent.name(), FormUtils.newHashMap()
                .put("type", "VARCHAR")
                .put("len", 150)
                .put("subColumnName", FormUtils.newArrayList(new PhysicalFieldExtDto("long", "DOUBLE", 9, 6, "longitude")
                        , new PhysicalFieldExtDto("lat", "DOUBLE", 9, 6, "latitude")))
                .builder());
        componentPropertiesMap.put(ComponentType.EinvoiceComponent.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        // SignatureComponent is BIGINT 20, while HandwritingSignature below is DECIMAL 20 with
        // scale 0.
        componentPropertiesMap.put(ComponentType.SignatureComponent.name(), FormUtils.newHashMap()
                .put("type", "BIGINT")
                .put("len", 20)
                .put("scale", 0)
                .builder());

        componentPropertiesMap.put(ComponentType.AgendaComponent.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.IDCard.name(), FormUtils.newHashMap()
                .put("type", "VARCHAR")
                .put("len", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.ProgressBar.name(), FormUtils.newHashMap()
                .put("type", "DOUBLE")
                .put("len", 4)
                .put("scale", 1)
                .builder());
        componentPropertiesMap.put(ComponentType.ModuleComponent.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.ClueComponent.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.OrderComponent.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.ActivityComponent.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.TimeComponent.name(), FormUtils.newHashMap()
                .put("type", "VARCHAR")
                .put("len", 12)
                .builder());
        componentPropertiesMap.put(ComponentType.TreeSelect.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "VARCHAR")
                .put("radioLen", 64)
                .builder());
        componentPropertiesMap.put(ComponentType.WorkreportComponent.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.CompetitorComponent.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.MatrixComponent.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "VARCHAR")
                .put("radioLen", 64)
                .put("subColumnName", FormUtils.newArrayList(new PhysicalFieldExtDto("obj", "MEDIUMTEXT", 16, "other", true)))
                .builder());
        componentPropertiesMap.put(ComponentType.KpiFlowComponent.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.PaaS.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.Ebuilder.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.QuoteComponent.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.AttendComponent.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.ODocReceiveComponent.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.Subcompany.name(), FormUtils.newHashMap()
                .put("type", "MEDIUMTEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.RelateBrowser.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "VARCHAR")
                .put("radioLen", 64)
                .builder());
        componentPropertiesMap.put(ComponentType.RelateIntegrate.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "VARCHAR")
                .put("radioLen", 64)
                .builder());
        componentPropertiesMap.put(ComponentType.CashBook.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        // Switch is a BIGINT of length 1.
        componentPropertiesMap.put(ComponentType.Switch.name(), FormUtils.newHashMap()
                .put("type", "BIGINT")
                .put("len", 1)
                .builder());
        componentPropertiesMap.put(ComponentType.BaseField.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "VARCHAR")
                .put("radioLen", 64)
                .builder());
        componentPropertiesMap.put(ComponentType.EmployeeScope.name(), FormUtils.newHashMap()
                .put("type", "MEDIUMTEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .put("subColumnName", FormUtils.newArrayList(new PhysicalFieldExtDto("obj", "MEDIUMTEXT", 16, "optionObj")))
                .builder());
        componentPropertiesMap.put(ComponentType.EmployeeOrganization.name(), FormUtils.newHashMap()
                .put("type", "MEDIUMTEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .put("subColumnName", FormUtils.newArrayList(new PhysicalFieldExtDto("obj", "MEDIUMTEXT", 16, "optionObj")))
                .builder());
        // Cascader widens its VARCHAR radio length to 200.
        componentPropertiesMap.put(ComponentType.Cascader.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "VARCHAR")
                .put("radioLen", 200)
                .builder());
        componentPropertiesMap.put(ComponentType.DrivingRecord.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.Country.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        // Province, City and District share TEXT 16 but widen the VARCHAR radio length from 80 to
        // 100 to 120; Country uses a BIGINT pair instead.
        componentPropertiesMap.put(ComponentType.Province.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "VARCHAR")
                .put("radioLen", 80)
                .builder());
        componentPropertiesMap.put(ComponentType.City.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "VARCHAR")
                .put("radioLen", 100)
                .builder());
        componentPropertiesMap.put(ComponentType.District.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "VARCHAR")
                .put("radioLen", 120)
                .builder());
        componentPropertiesMap.put(ComponentType.Reserve.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.RelateODoc.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        // MobileInteraction has only a VARCHAR 150 column, without the sub-columns that
        // PositionComponent declares.
        componentPropertiesMap.put(ComponentType.MobileInteraction.name(), FormUtils.newHashMap()
                .put("type", "VARCHAR")
                .put("len", 150)
                .builder());
        componentPropertiesMap.put(ComponentType.VideoRecord.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        componentPropertiesMap.put(ComponentType.AudioRecord.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .builder());
        // EmployeeShare, EmployeeScope and EmployeeOrganization each pair MEDIUMTEXT with BIGINT
        // 20 and an optionObj sub-column.
        componentPropertiesMap.put(ComponentType.EmployeeShare.name(), FormUtils.newHashMap()
                .put("type", "MEDIUMTEXT")
                .put("len", 16)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .put("subColumnName", FormUtils.newArrayList(new PhysicalFieldExtDto("obj", "MEDIUMTEXT", 16, "optionObj")))
                .builder());
        componentPropertiesMap.put(ComponentType.MultiTypeField.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .put("subColumnName", FormUtils.newArrayList(new PhysicalFieldExtDto("obj", "MEDIUMTEXT", 16, "optionObj")))
                .builder());
        componentPropertiesMap.put(ComponentType.HandwritingSignature.name(), FormUtils.newHashMap()
                .put("type", "DECIMAL")
                .put("len", 20)
                .put("scale", 0)
                .builder());
        //相关标签
        componentPropertiesMap.put(ComponentType.RelateTag.name(), FormUtils.newHashMap()
                .put("type", "TEXT")
                .put("len", 16)
                .builder());
        // MultiLanguage has column properties even though componentMap registers no class for it;
        // isHasObjComponent lists it.
        componentPropertiesMap.put(ComponentType.MultiLanguage.name(), FormUtils.newHashMap()
                .put("type", "BIGINT")
                .put("len", 20)
                .put("radioType", "BIGINT")
                .put("radioLen", 20)
                .put("subColumnName", FormUtils.newArrayList(new PhysicalFieldExtDto("obj", "MEDIUMTEXT", 16, "optionObj")))
                .builder());
    }

    /**
     * Fresh map on each call. Entries whose external name equals the enum name are optional,
     * because getComponentType returns unmapped keys unchanged. A new external name also needs a
     * reversed entry in initializeComponentKeyMap, or getComponentKey will return null for it.
     */
    private static void initializeTypeMap() {
        componentTypeMap = new HashMap<>(16);
        // NumberComponent's external name is Number. getComponentKey maps it back, but
        // isNumComponent does not accept "Number".
        componentTypeMap.put(ComponentType.NumberComponent.name(), "Number");
        componentTypeMap.put(ComponentType.FileComponent.name(), "File");
        componentTypeMap.put(ComponentType.ImageComponent.name(), "Image");
        componentTypeMap.put(ComponentType.RadioBox.name(), "RadioBox");
        componentTypeMap.put(ComponentType.CheckBox.name(), "CheckBox");
        componentTypeMap.put(ComponentType.ComboSelect.name(), "MultiSelect");
        componentTypeMap.put(ComponentType.ImageRadioBox.name(), "ImageRadio");
        componentTypeMap.put(ComponentType.ImageCheckBox.name(), "ImageCheck");
        componentTypeMap.put(ComponentType.MatrixComponent.name(), "Matrix");
        componentTypeMap.put(ComponentType.DateComponent.name(), "Date");
        componentTypeMap.put(ComponentType.TimeComponent.name(), "Time");
        componentTypeMap.put(ComponentType.Employee.name(), "Employee");
        componentTypeMap.put(ComponentType.Task.name(), "Task");
        componentTypeMap.put(ComponentType.Document.name(), "Document");
        // Examples where the names differ: Workflow gives Flow, FormComponent gives FormData, and
        // KpiFlowComponent gives Performance.
        componentTypeMap.put(ComponentType.Workflow.name(), "Flow");
        componentTypeMap.put(ComponentType.AgendaComponent.name(), "Agenda");
        componentTypeMap.put(ComponentType.FormComponent.name(), "FormData");
        componentTypeMap.put(ComponentType.CustomerComponent.name(), "Customer");
        componentTypeMap.put(ComponentType.ClueComponent.name(), "Clue");
        componentTypeMap.put(ComponentType.OrderComponent.name(), "Order");
        componentTypeMap.put(ComponentType.ContactComponent.name(), "Contact");
        componentTypeMap.put(ComponentType.ChanceComponent.name(), "Chance");
        componentTypeMap.put(ComponentType.ProductionComponent.name(), "Product");
        componentTypeMap.put(ComponentType.ContractComponent.name(), "Contract");
        componentTypeMap.put(ComponentType.ActivityComponent.name(), "Activity");
        componentTypeMap.put(ComponentType.WorkreportComponent.name(), "Report");
        componentTypeMap.put(ComponentType.CompetitorComponent.name(), "Competitor");
        componentTypeMap.put(ComponentType.KpiFlowComponent.name(), "Performance");
        componentTypeMap.put(ComponentType.Ebuilder.name(), "EBuilder");
        componentTypeMap.put(ComponentType.QuoteComponent.name(), "Quote");
        componentTypeMap.put(ComponentType.AttendComponent.name(), "Attend");
        componentTypeMap.put(ComponentType.DataSource.name(), "DataSource");
        componentTypeMap.put(ComponentType.DividingLine.name(), "DivideLine");
        componentTypeMap.put(ComponentType.Paragraph.name(), "Paragraph");
        componentTypeMap.put(ComponentType.SliderComponent.name(), "Carousel");
        componentTypeMap.put(ComponentType.Monitor.name(), "Monitor");
        componentTypeMap.put(ComponentType.Raty.name(), "Rate");
        componentTypeMap.put(ComponentType.PositionComponent.name(), "Position");
        componentTypeMap.put(ComponentType.SignatureComponent.name(), "Sign");
        componentTypeMap.put(ComponentType.ProgressBar.name(), "ProgressBar");
        componentTypeMap.put(ComponentType.EinvoiceComponent.name(), "EInvoice");
        // ColumnPanel maps to ColumnTwo, while the reverse map sends both ColumnTwo and
        // ColumnThree back to ColumnPanel.
        componentTypeMap.put(ComponentType.ColumnPanel.name(), "ColumnTwo");
        componentTypeMap.put(ComponentType.MultiColumn.name(), "MultiColumn");
        componentTypeMap.put(ComponentType.TableLayout.name(), "TableLayout");
        componentTypeMap.put(ComponentType.TabControl.name(), "TabControl");
        componentTypeMap.put(ComponentType.Fold.name(), "Collapse");
        componentTypeMap.put(ComponentType.ODocReceiveComponent.name(), "ODocReceive");
        componentTypeMap.put(ComponentType.Subcompany.name(), "SubCompany");
        componentTypeMap.put(ComponentType.SubTableControl.name(), "SubTable");
        componentTypeMap.put(ComponentType.DataTable.name(), "DetailTable");
        // InternalContainer is one of the external names that notNeedSaveFieldComponent tests.
        componentTypeMap.put(ComponentType.Container.name(), "InternalContainer");

        componentTypeMap.put(ComponentType.RelateIntegrate.name(), "RelateIntegrate");
        componentTypeMap.put(ComponentType.RelateBrowser.name(), "RelateBrowser");
        componentTypeMap.put(ComponentType.DateInterval.name(), "DateRange");
        componentTypeMap.put(ComponentType.Mainline.name(), "Project");
        componentTypeMap.put(ComponentType.RelateTag.name(), "RelateTag");
        // SerialNumber's external name is SerialNum, which isFieldManagerOtherComponent also
        // accepts.
        componentTypeMap.put(ComponentType.SerialNumber.name(), "SerialNum");
        componentTypeMap.put(ComponentType.DrivingRecord.name(), "DrivingRecord");
        componentTypeMap.put(ComponentType.Country.name(), "Country");
        componentTypeMap.put(ComponentType.Province.name(), "Province");
        componentTypeMap.put(ComponentType.City.name(), "City");
        componentTypeMap.put(ComponentType.District.name(), "District");
        componentTypeMap.put(ComponentType.Reserve.name(), "Reserve");
        componentTypeMap.put(ComponentType.RelateODoc.name(), "RelateODoc");
        componentTypeMap.put(ComponentType.MobileInteraction.name(), "MobileInteraction");
        componentTypeMap.put(ComponentType.VideoRecord.name(), "VideoRecord");
        componentTypeMap.put(ComponentType.AudioRecord.name(), "AudioRecord");
        componentTypeMap.put(ComponentType.MultiTypeField.name(), "MultiTypeField");
        componentTypeMap.put(ComponentType.EmployeeShare.name(), "EmployeeShare");

        componentTypeMap.put(ComponentType.HandwritingSignature.name(), "HandwritingSignature");
        componentTypeMap.put(ComponentType.SelectMultiple.name(), "SelectMultiple");
        componentTypeMap.put(ComponentType.Editor.name(), "Editor");
        componentTypeMap.put(ComponentType.SubLayout.name(), "SubLayout");
        componentTypeMap.put(ComponentType.RichText.name(), "RichText");
        componentTypeMap.put(ComponentType.Editors.name(), "Editors");
        componentTypeMap.put(ComponentType.TreeSelect.name(), "TreeSelect");
        componentTypeMap.put(ComponentType.Text.name(), "Text");
        componentTypeMap.put(ComponentType.TextArea.name(), "TextArea");
        componentTypeMap.put(ComponentType.Money.name(), "Money");
        componentTypeMap.put(ComponentType.Email.name(), "Email");
        componentTypeMap.put(ComponentType.Phone.name(), "Phone");
        componentTypeMap.put(ComponentType.Mobile.name(), "Mobile");
        componentTypeMap.put(ComponentType.IDCard.name(), "IDCard");
        componentTypeMap.put(ComponentType.BaseField.name(), "BaseField");
        componentTypeMap.put(ComponentType.Select.name(), "Select");
        componentTypeMap.put(ComponentType.Cascader.name(), "Cascader");
        componentTypeMap.put(ComponentType.Department.name(), "Department");
        componentTypeMap.put(ComponentType.EmployeeScope.name(), "EmployeeScope");
        componentTypeMap.put(ComponentType.EmployeeOrganization.name(), "EmployeeOrganization");
        componentTypeMap.put(ComponentType.Switch.name(), "Switch");
        componentTypeMap.put(ComponentType.Frame.name(), "Frame");
        componentTypeMap.put(ComponentType.ReminderMethod.name(), "ReminderMethod");
        componentTypeMap.put(ComponentType.SourceCountry.name(), "SourceCountry");
        componentTypeMap.put(ComponentType.MultiLanguage.name(), "MultiLanguage");
        componentTypeMap.put(ComponentType.EmployeeAuthShare.name(), "EmployeeAuthShare");
    }

    /**
     * Builds the map from external name back to enum constant. Reversed entries from
     * initializeTypeMap belong here, along with extra names, such as ColumnThree or ColorPicker,
     * that have no forward entry.
     */
    private static void initializeComponentKeyMap() {
        componentKeyMap = new HashMap<>(128);
        // getStringComponentKey("Number") gives "NumberComponent" through this entry.
        componentKeyMap.put("Number", ComponentType.NumberComponent);
        componentKeyMap.put("File", ComponentType.FileComponent);
        componentKeyMap.put("Image", ComponentType.ImageComponent);
        componentKeyMap.put("RadioBox", ComponentType.RadioBox);
        componentKeyMap.put("CheckBox", ComponentType.CheckBox);
        componentKeyMap.put("MultiSelect", ComponentType.ComboSelect);
        componentKeyMap.put("ImageRadio", ComponentType.ImageRadioBox);
        componentKeyMap.put("ImageCheck", ComponentType.ImageCheckBox);
        componentKeyMap.put("Matrix", ComponentType.MatrixComponent);
        componentKeyMap.put("Date", ComponentType.DateComponent);
        componentKeyMap.put("Time", ComponentType.TimeComponent);
        componentKeyMap.put("Employee", ComponentType.Employee);
        componentKeyMap.put("Task", ComponentType.Task);
        componentKeyMap.put("Document", ComponentType.Document);
        componentKeyMap.put("Flow", ComponentType.Workflow);
        componentKeyMap.put("Agenda", ComponentType.AgendaComponent);
        componentKeyMap.put("FormData", ComponentType.FormComponent);
        componentKeyMap.put("Customer", ComponentType.CustomerComponent);
        componentKeyMap.put("Clue", ComponentType.ClueComponent);
        componentKeyMap.put("Order", ComponentType.OrderComponent);
        componentKeyMap.put("Contact", ComponentType.ContactComponent);
        componentKeyMap.put("Chance", ComponentType.ChanceComponent);
        componentKeyMap.put("Product", ComponentType.ProductionComponent);
        componentKeyMap.put("Contract", ComponentType.ContractComponent);
        componentKeyMap.put("Activity", ComponentType.ActivityComponent);
        componentKeyMap.put("Report", ComponentType.WorkreportComponent);
        componentKeyMap.put("Competitor", ComponentType.CompetitorComponent);
        componentKeyMap.put("Performance", ComponentType.KpiFlowComponent);
        componentKeyMap.put("EBuilder", ComponentType.Ebuilder);
        componentKeyMap.put("Quote", ComponentType.QuoteComponent);
        componentKeyMap.put("Attend", ComponentType.AttendComponent);
        componentKeyMap.put("DataSource", ComponentType.DataSource);
        componentKeyMap.put("DivideLine", ComponentType.DividingLine);
        componentKeyMap.put("Paragraph", ComponentType.Paragraph);
        componentKeyMap.put("Carousel", ComponentType.SliderComponent);
        componentKeyMap.put("Monitor", ComponentType.Monitor);
        componentKeyMap.put("Rate", ComponentType.Raty);
        componentKeyMap.put("Position", ComponentType.PositionComponent);
        componentKeyMap.put("Sign", ComponentType.SignatureComponent);
        componentKeyMap.put("ProgressBar", ComponentType.ProgressBar);
        componentKeyMap.put("EInvoice", ComponentType.EinvoiceComponent);
        componentKeyMap.put("ColumnTwo", ComponentType.ColumnPanel);
        // A second name for ColumnPanel: getStringComponentKey("ColumnThree") gives "ColumnPanel".
        componentKeyMap.put("ColumnThree", ComponentType.ColumnPanel);
        componentKeyMap.put("MultiColumn", ComponentType.MultiColumn);
        componentKeyMap.put("TableLayout", ComponentType.TableLayout);
        componentKeyMap.put("TabControl", ComponentType.TabControl);
        componentKeyMap.put("Collapse", ComponentType.Fold);
        componentKeyMap.put("ODocReceive", ComponentType.ODocReceiveComponent);
        componentKeyMap.put("SubCompany", ComponentType.Subcompany);
        componentKeyMap.put("SubTable", ComponentType.SubTableControl);
        componentKeyMap.put("DetailTable", ComponentType.DataTable);
        componentKeyMap.put("InternalContainer", ComponentType.Container);
        componentKeyMap.put("RelateIntegrate", ComponentType.RelateIntegrate);
        componentKeyMap.put("RelateBrowser", ComponentType.RelateBrowser);
        componentKeyMap.put("DateRange", ComponentType.DateInterval);
        componentKeyMap.put("Project", ComponentType.Mainline);
        componentKeyMap.put("RelateTag", ComponentType.RelateTag);
        componentKeyMap.put("SerialNum", ComponentType.SerialNumber);
        componentKeyMap.put("DrivingRecord", ComponentType.DrivingRecord);
        componentKeyMap.put("Country", ComponentType.Country);
        componentKeyMap.put("Province", ComponentType.Province);
        componentKeyMap.put("City", ComponentType.City);
        componentKeyMap.put("District", ComponentType.District);
        componentKeyMap.put("Reserve", ComponentType.Reserve);
        componentKeyMap.put("RelateODoc", ComponentType.RelateODoc);
        componentKeyMap.put("MobileInteraction", ComponentType.MobileInteraction);
        componentKeyMap.put("VideoRecord", ComponentType.VideoRecord);
        componentKeyMap.put("AudioRecord", ComponentType.AudioRecord);
        componentKeyMap.put("MultiTypeField", ComponentType.MultiTypeField);
        componentKeyMap.put("EmployeeShare", ComponentType.EmployeeShare);
        componentKeyMap.put("HandwritingSignature", ComponentType.HandwritingSignature);
        componentKeyMap.put("SelectMultiple", ComponentType.SelectMultiple);
        componentKeyMap.put("Editor", ComponentType.Editor);
        componentKeyMap.put("SubLayout", ComponentType.SubLayout);
        componentKeyMap.put("RichText", ComponentType.RichText);
        componentKeyMap.put("Editors", ComponentType.Editors);
        // ColorPicker has no forward entry, so getComponentType("ColorPicker") returns
        // "ColorPicker" unchanged.
        componentKeyMap.put("ColorPicker", ComponentType.ColorPicker);
        componentKeyMap.put("TreeSelect", ComponentType.TreeSelect);
        componentKeyMap.put("Text", ComponentType.Text);
        componentKeyMap.put("TextArea", ComponentType.TextArea);
        componentKeyMap.put("Money", ComponentType.Money);
        componentKeyMap.put("Email", ComponentType.Email);
        componentKeyMap.put("Phone", ComponentType.Phone);
        componentKeyMap.put("Mobile", ComponentType.Mobile);
        componentKeyMap.put("IDCard", ComponentType.IDCard);
        componentKeyMap.put("BaseField", ComponentType.BaseField);
        componentKeyMap.put("Select", ComponentType.Select);
        componentKeyMap.put("Cascader", ComponentType.Cascader);
        componentKeyMap.put("Department", ComponentType.Department);
        componentKeyMap.put("EmployeeScope", ComponentType.EmployeeScope);
        componentKeyMap.put("EmployeeOrganization", ComponentType.EmployeeOrganization);
        componentKeyMap.put("Switch", ComponentType.Switch);
        componentKeyMap.put("Frame", ComponentType.Frame);
        componentKeyMap.put("ReminderMethod", ComponentType.ReminderMethod);
        componentKeyMap.put("SourceCountry", ComponentType.SourceCountry);
        componentKeyMap.put("Frequency", ComponentType.Frequency);
        componentKeyMap.put("MultiLanguage", ComponentType.MultiLanguage);
        componentKeyMap.put("EmployeeAuthShare", ComponentType.EmployeeAuthShare);
        // LoanInfo, BudgetInfo, ConditionFilter and WPSEditor exist only in this direction.
        componentKeyMap.put("LoanInfo", ComponentType.LoanInfo);
        componentKeyMap.put("BudgetInfo", ComponentType.BudgetInfo);
        componentKeyMap.put("ConditionFilter", ComponentType.ConditionFilter);
        componentKeyMap.put("WPSEditor", ComponentType.WPSEditor);

    }

    /**
     * 获取相应的实体类对象
     *
     * @param componentType
     * @return
     */
    public static Class<? extends FormFieldDto> getFieldDtoClass(ComponentType componentType) {
        // Picks the DTO class for a component type. Constants not listed, such as
        // CustomerComponent, Task or Workflow, fall through to RelationFieldDto. A null
        // componentType makes the switch throw NullPointerException, which the catch logs and
        // turns into a RuntimeException with a localized message.
        try {
            Class dtoClass;
            switch (componentType) {
                case Raty:
                // Raty and score share RateFieldDto.
                case score:
                    dtoClass = RateFieldDto.class;
                    break;
                case Text:
                    dtoClass = TextFieldDto.class;
                    break;
                case Email:
                    dtoClass = EmailFieldDto.class;
                    break;
                case IDCard:
                    dtoClass = IdCardFieldDto.class;
                    break;
                case Phone:
                    dtoClass = PhoneFieldDto.class;
                    break;
                case Mobile:
                    dtoClass = MobileFieldDto.class;
                    break;
                case TextArea:
                    dtoClass = TextAreaFieldDto.class;
                    break;
                case NumberComponent:
                    dtoClass = NumberDto.class;
                    break;
                case Money:
                    dtoClass = MoneyDto.class;
                    break;
                case FileComponent:
                    dtoClass = FileFieldDto.class;
                    break;
                case CheckBox:
                // ImageCheckBox shares CheckBoxFieldDto, and ImageRadioBox shares SelectFieldDto
                // with Select and RadioBox; SelectMultiple has its own DTO further down.
                case ImageCheckBox:
                    dtoClass = CheckBoxFieldDto.class;
                    break;
                case Select:
                case RadioBox:
                case ImageRadioBox:
                    dtoClass = SelectFieldDto.class;
                    break;
                case ImageComponent:
                    dtoClass = ImageFieldDto.class;
                    break;
                case DateComponent:
                    dtoClass = DateFieldDto.class;
                    break;
                case DateInterval:
                    dtoClass = DateIntervalFieldDto.class;
                    break;
                case TimeComponent:
                    dtoClass = TimeFieldDto.class;
                    break;
                case ComboSelect:
                    dtoClass = ComboSelectFieldDto.class;
                    break;
                case MatrixComponent:
                    dtoClass = MatrixFieldDto.class;
                    break;
                case Employee:
                    dtoClass = EmployeeFieldDto.class;
                    break;
                case EmployeeScope:
                    dtoClass = EmployeeScopeDto.class;
                    break;
                case EmployeeOrganization:
                    dtoClass = EmployeeOrganizationDto.class;
                    break;
                case Department:
                // Subcompany shares DepartmentFieldDto.
                case Subcompany:
                    dtoClass = DepartmentFieldDto.class;
                    break;
                case TreeSelect:
                    dtoClass = TreeFieldDto.class;
                    break;
                case Monitor:
                    dtoClass = MonitorFieldDto.class;
                    break;
                case SerialNumber:
                    dtoClass = SerialNumberFieldDto.class;
                    break;
                case PositionComponent:
                    dtoClass = PositionFieldDto.class;
                    break;
                case ProgressBar:
                // ProgressBar and HandwritingSignature use the base FormFieldDto.
                case HandwritingSignature:
                    dtoClass = FormFieldDto.class;
                    break;
                case DataTable:
                    // DataTable maps to SubFormDto from the subform package rather than to a field
                    // DTO.
                    dtoClass = SubFormDto.class;
                    break;
                case ContactComponent:
                case ContractComponent:
                    // ContactComponent and ContractComponent both use CustomerFieldDto, while
                    // CustomerComponent itself falls through to the default.
                    dtoClass = CustomerFieldDto.class;
                    break;
                case DataSource:
                    dtoClass = DataSourceFieldDto.class;
                    break;

                case Button:
                    dtoClass = ButtonFieldDto.class;
                    break;
                case Paragraph:
                    dtoClass = DescribeFieldDto.class;
                    break;
                case DividingLine:
                    dtoClass = LineFieldDto.class;
                    break;
                case Frame:
                    dtoClass = FrameFieldDto.class;
                    break;

                case RelateBrowser:
                    dtoClass = RelateBrowserDto.class;
                    break;
                case RelateIntegrate:
                    dtoClass = RelateIntegrateDto.class;
                    break;
                case SubTableControl:
                case TableLayout:
                case ColumnPanel:
                    // SubTableControl, TableLayout and ColumnPanel share SubTableFieldDto.
                    dtoClass = SubTableFieldDto.class;
                    break;
                case TabControl:
                    dtoClass = TabControlFieldDto.class;
                    break;
                case Fold:
                    dtoClass = FoldFieldDto.class;
                    break;
                case SliderComponent:
                    dtoClass = RotationFieldDto.class;
                    break;
                case BaseField:
                    dtoClass = SystemFieldDto.class;
                    break;
                case Switch:
                    dtoClass = SwitchFieldDto.class;
                    break;
                case Document:
                    // Document maps to RelateFileFieldDto.
                    dtoClass = RelateFileFieldDto.class;
                    break;
                case CashBook:
                    dtoClass = CashBookFieldDto.class;
                    break;
                case Cascader:
                    dtoClass = CascaderFieldDto.class;
                    break;
                case Reserve:
                    dtoClass = ReserveFieldDto.class;
                    break;
                case Country:
                    dtoClass = CountryFieldDto.class;
                    break;
                case Province:
                    dtoClass = ProvinceFieldDto.class;
                    break;
                case City:
                    dtoClass = CityFieldDto.class;
                    break;
                case District:
                    dtoClass = DistrictFieldDto.class;
                    break;
                case DrivingRecord:
                    dtoClass = DrivingRecordFieldDto.class;
                    break;
                case MobileInteraction:
                    dtoClass = MobileInteractionFieldDto.class;
                    break;
                case AudioRecord:
                    dtoClass = AudioFieldDto.class;
                    break;
                case VideoRecord:
                    dtoClass = VideoFieldDto.class;
                    break;
                case EmployeeShare:
                    dtoClass = EmployeeShareFieldDto.class;
                    break;
                case MultiTypeField:
                    dtoClass = MultiTypeFieldDto.class;
                    break;
                case EinvoiceComponent:
                    dtoClass = EinvoiceFieldDto.class;
                    break;
                case SignatureComponent:
                    dtoClass = SignatureFieldDto.class;
                    break;
                case ODocReceiveComponent:
                    dtoClass = ODocReceiveFieldDto.class;
                    break;
                case SelectMultiple:
                    dtoClass = SelectMultipleFieldDto.class;
                    break;
                case SubLayout:
                    dtoClass = SubLayoutFieldDto.class;
                    break;
                case RelateTag:
                    dtoClass = RelateTagDto.class;
                    break;
                case Ebuilder:
                    dtoClass = EbuilderFieldDto.class;
                    break;
                case SourceCountry:
                    // SourceCountry has its own DTO, even though componentMap backs it with
                    // Country.class.
                    dtoClass = SourceCountryFieldDto.class;
                    break;
                default:
                    // Every other constant, including relation keys such as Task, gets
                    // RelationFieldDto.
                    dtoClass = RelationFieldDto.class;
            }
            return dtoClass;
        } catch (Exception e) {
            logger.error("【字段管理】字段类型查找 实体类 异常：{}", e.getMessage(), e);
            // The message comes from SystemEnv.getHtmlLabelName with the given fallback text; the
            // caught exception is written only to the log above.
            throw new RuntimeException(SystemEnv.getHtmlLabelName(299961L, "字段类型不存在，请确保属性正确。"));
        }
    }

    /**
     * An empty or null key gives false; otherwise Email or IDCard matches, ignoring case. The try
     * only wraps these comparisons.
     */
    public static boolean isEmailIdCardFieldDtoComponent(String componentKey){
        try {
            return StringUtils.isNotEmpty(componentKey) && (ComponentType.Email.name().equalsIgnoreCase(componentKey)
                    || ComponentType.IDCard.name().equalsIgnoreCase(componentKey));
        } catch (Exception e) {
            logger.error("  isTextFieldDtoComponent 异常 {} ", e.getMessage(), e);
        }
        return false;
    }

    /**
     * 面板中有 data_key 的组件
     * @param componentKey
     * @return
     */
    public static boolean isPanelHasDataKeyComponent(String componentKey) {
        // isPanelComponent's four keys plus MobileInteraction, matched ignoring case.
        if (componentKey != null) {
            return componentKey.equalsIgnoreCase(ComponentType.DividingLine.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.Paragraph.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.SliderComponent.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.MobileInteraction.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.SubLayout.toString())
                    ;
        }
        return false;
    }


    /**
     * 是否可编辑且有数据的组件
     *
     * @param componentKey
     * @return
     */
    public static boolean isEditHasDataComponent(String componentKey){
        if (componentKey != null) {
            // Text, the six plain and image option keys, number and money, and the email, phone,
            // mobile and ID card keys. It also takes everything isHasSingleComponent accepts,
            // which brings in every registered relate class plus the file, image, media and tree
            // keys.
            return componentKey.equalsIgnoreCase(ComponentType.Text.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.RadioBox.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.Select.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.CheckBox.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.SelectMultiple.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.ImageRadioBox.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.ImageCheckBox.toString())
                    || isHasSingleComponent(componentKey)
                    || componentKey.equalsIgnoreCase(ComponentType.NumberComponent.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.Money.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.Email.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.Phone.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.Mobile.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.IDCard.toString())
                    ;
        }
        return false;
    }

    /**
     * Adds to the map created at its declaration instead of replacing it, so a second call would
     * only re-put the same pairs. Keys use toString. RadioBox and Select are present, but not
     * CheckBox or SelectMultiple. RelateIntegrate is present, but not RelateBrowser.
     */
    private static void initializeSingleTypeChangeMap() {
        singleTypeChangeMap.put(ComponentType.RadioBox.toString(), ComponentType.RadioBox);
        singleTypeChangeMap.put(ComponentType.Select.toString(), ComponentType.Select);

        singleTypeChangeMap.put(ComponentType.Department.toString(), ComponentType.Department);
        singleTypeChangeMap.put(ComponentType.Employee.toString(), ComponentType.Employee);
        singleTypeChangeMap.put(ComponentType.FileComponent.toString(), ComponentType.FileComponent);
        singleTypeChangeMap.put(ComponentType.ImageComponent.toString(), ComponentType.ImageComponent);
        singleTypeChangeMap.put(ComponentType.Mainline.toString(), ComponentType.Mainline);
        singleTypeChangeMap.put(ComponentType.Task.toString(), ComponentType.Task);
        singleTypeChangeMap.put(ComponentType.Document.toString(), ComponentType.Document);
        singleTypeChangeMap.put(ComponentType.Workflow.toString(), ComponentType.Workflow);

        // 注意，这块尽量不增加可控制范围。
        singleTypeChangeMap.put(ComponentType.FormComponent.toString(), ComponentType.FormComponent);
        singleTypeChangeMap.put(ComponentType.CustomerComponent.toString(), ComponentType.CustomerComponent);
        singleTypeChangeMap.put(ComponentType.ContactComponent.toString(), ComponentType.ContactComponent);
        singleTypeChangeMap.put(ComponentType.ChanceComponent.toString(), ComponentType.ChanceComponent);
        singleTypeChangeMap.put(ComponentType.ProductionComponent.toString(), ComponentType.ProductionComponent);
        singleTypeChangeMap.put(ComponentType.ContractComponent.toString(), ComponentType.ContractComponent);
        singleTypeChangeMap.put(ComponentType.DataSource.toString(), ComponentType.DataSource);
        singleTypeChangeMap.put(ComponentType.ImageCheckBox.toString(), ComponentType.ImageCheckBox);
        singleTypeChangeMap.put(ComponentType.ImageRadioBox.toString(), ComponentType.ImageRadioBox);
        singleTypeChangeMap.put(ComponentType.EinvoiceComponent.toString(), ComponentType.EinvoiceComponent);
        singleTypeChangeMap.put(ComponentType.SignatureComponent.toString(), ComponentType.SignatureComponent);
        singleTypeChangeMap.put(ComponentType.ModuleComponent.toString(), ComponentType.ModuleComponent);
        singleTypeChangeMap.put(ComponentType.ClueComponent.toString(), ComponentType.ClueComponent);
        singleTypeChangeMap.put(ComponentType.OrderComponent.toString(), ComponentType.OrderComponent);
        singleTypeChangeMap.put(ComponentType.ActivityComponent.toString(), ComponentType.ActivityComponent);
        singleTypeChangeMap.put(ComponentType.TreeSelect.toString(), ComponentType.TreeSelect);
        singleTypeChangeMap.put(ComponentType.WorkreportComponent.toString(), ComponentType.WorkreportComponent);
        singleTypeChangeMap.put(ComponentType.CompetitorComponent.toString(), ComponentType.CompetitorComponent);
        singleTypeChangeMap.put(ComponentType.MatrixComponent.toString(), ComponentType.MatrixComponent);
        singleTypeChangeMap.put(ComponentType.KpiFlowComponent.toString(), ComponentType.KpiFlowComponent);
        singleTypeChangeMap.put(ComponentType.PaaS.toString(), ComponentType.PaaS);
        singleTypeChangeMap.put(ComponentType.QuoteComponent.toString(), ComponentType.QuoteComponent);
        singleTypeChangeMap.put(ComponentType.AttendComponent.toString(), ComponentType.AttendComponent);
        singleTypeChangeMap.put(ComponentType.ODocReceiveComponent.toString(), ComponentType.ODocReceiveComponent);
        singleTypeChangeMap.put(ComponentType.Subcompany.toString(), ComponentType.Subcompany);

        singleTypeChangeMap.put(ComponentType.RelateIntegrate.toString(), ComponentType.RelateIntegrate);

        singleTypeChangeMap.put(ComponentType.CashBook.toString(), ComponentType.CashBook);
        singleTypeChangeMap.put(ComponentType.BaseField.toString(), ComponentType.BaseField);
        singleTypeChangeMap.put(ComponentType.EmployeeScope.toString(), ComponentType.EmployeeScope);
        singleTypeChangeMap.put(ComponentType.EmployeeOrganization.toString(), ComponentType.EmployeeOrganization);
        singleTypeChangeMap.put(ComponentType.Cascader.toString(), ComponentType.Cascader);
        singleTypeChangeMap.put(ComponentType.DrivingRecord.toString(), ComponentType.DrivingRecord);
        singleTypeChangeMap.put(ComponentType.Country.toString(), ComponentType.Country);
        singleTypeChangeMap.put(ComponentType.Reserve.toString(), ComponentType.Reserve);
        singleTypeChangeMap.put(ComponentType.RelateODoc.toString(), ComponentType.RelateODoc);
        singleTypeChangeMap.put(ComponentType.VideoRecord.toString(), ComponentType.VideoRecord);
        singleTypeChangeMap.put(ComponentType.AudioRecord.toString(), ComponentType.AudioRecord);
        singleTypeChangeMap.put(ComponentType.EmployeeShare.toString(), ComponentType.EmployeeShare);

        singleTypeChangeMap.put(ComponentType.HandwritingSignature.toString(), ComponentType.HandwritingSignature);
        singleTypeChangeMap.put(ComponentType.SourceCountry.toString(), ComponentType.SourceCountry);
        singleTypeChangeMap.put(ComponentType.Ebuilder.toString(), ComponentType.Ebuilder);

    }


    /**
     * Matches the employee share, scope, organization and auth share keys, Workflow,
     * MultiLanguage, Editors and Editor, ignoring case. Most of these have an obj sub-column
     * tagged optionObj in componentPropertiesMap; EmployeeAuthShare, Editors and Editor have no
     * property entry there.
     */
    public static boolean isHasObjComponent(String componentKey) {
        if (componentKey != null) {
            return componentKey.equalsIgnoreCase(ComponentType.EmployeeShare.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.EmployeeScope.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.EmployeeOrganization.toString()) ||
                    componentKey.equalsIgnoreCase(ComponentType.EmployeeAuthShare.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.Workflow.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.MultiLanguage.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.Editors.toString())
                    || componentKey.equalsIgnoreCase(ComponentType.Editor.toString())
                    ;
        }
        return false;
    }
}
