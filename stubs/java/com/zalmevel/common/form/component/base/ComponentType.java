// Stand-in for the maker's form component keys (not served by a registry): the keys the program names; a key's name is its componentKey.
package com.zalmevel.common.form.component.base;

public enum ComponentType {
    ActivityComponent, AgendaComponent, AttendComponent, AudioRecord, BarComponent, BaseField,
    BudgetInfo, Button, Cascader, CashBook, ChanceComponent, ChartComponent, CheckBox, City,
    ClueComponent, ColorPicker, ColumnPanel, ComboSelect, CompetitorComponent, ConditionFilter,
    ContactComponent, Container, ContractComponent, Country, CustomerComponent, DataSource,
    DataTable, DateComponent, DateInterval, Department, District, DividingLine, Document,
    DrivingRecord, Ebuilder, Editor, Editors, EinvoiceComponent, Email, Employee,
    EmployeeAuthShare, EmployeeOrganization, EmployeeScope, EmployeeShare, FileComponent, Fold,
    FormComponent, Frame, Frequency, HandwritingSignature, IDCard, ImageCheckBox, ImageComponent,
    ImageRadioBox, KpiFlowComponent, LoanInfo, Mainline, MatrixComponent, Mobile,
    MobileInteraction, ModuleComponent, Money, Monitor, MultiColumn, MultiLanguage, MultiTypeField,
    NumberComponent, NumberStatComponent, ODocReceiveComponent, Option, OrderComponent, PaaS,
    Paragraph, Phone, PieComponent, PositionComponent, ProductionComponent, ProgressBar, Province,
    QuoteComponent, RadioBox, Raty, RelateBrowser, RelateIntegrate, RelateODoc, RelateTag,
    ReminderMethod, Reserve, RichText, Select, SelectMultiple, SerialNumber, SignatureComponent,
    SliderComponent, SourceCountry, SubLayout, SubTableControl, Subcompany, Switch, TabControl,
    TableComponent, TableLayout, TableStatComponent, Task, TbLayout, TdLayout, Text, TextArea,
    TimeComponent, TreeSelect, VideoRecord, WPSEditor, Workflow, WorkreportComponent, checkboximg,
    radioboximg, tabpanel, score;
}
