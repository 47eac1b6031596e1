/*
 * Holds the metadata of one stored file as a serializable MyBatis type: its identifiers, name,
 * type, size, URLs, uploader, security levels and sensitive-word check results. Several getters
 * compute their result instead of returning the matching field. Extension, image flag, document
 * category and the jpg/jpeg type come from the name, encryptId and fileid come from id, and module
 * and docId fill in defaults on first read. setCopy carries part of another instance's metadata
 * onto this one. toString prints the raw fields, so its output can differ from what the getters
 * return.
 */
package com.zalmevel.eteams.file.client.file;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.zalmevel.eteams.file.client.constant.DocType;
import com.zalmevel.eteams.file.client.constant.FileOperationConstant;
import com.zalmevel.eteams.file.client.constant.FileOption;
import com.zalmevel.eteams.file.client.utils.CryptoUtil;
import com.zalmevel.teams.core.orm.mybatis.MybatisType;
import com.zalmevel.teams.domain.EntityType;
import com.zalmevel.teams.domain.user.SimpleEmployee;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FileObj
  implements MybatisType, Serializable
{
  /**
   * Must stay equal to the constant returned by getSerialVersionUID below; changing it breaks
   * deserialization of instances serialized under the old value.
   */
  private static final long serialVersionUID = 2681280128946351846L;
  /**
   * ToStringSerializer makes Jackson write this Long as a JSON string, e.g. 123 becomes "123"; the
   * same annotation recurs on the other Long identifiers below.
   */
  @JsonSerialize(using=ToStringSerializer.class)
  private Long id;
  @JsonSerialize(using=ToStringSerializer.class)
  private Long refId;
  private String name;
  /**
   * Never read by getFileid, which returns id; only setFileid and toString touch this field.
   */
  @JsonSerialize(using=ToStringSerializer.class)
  private Long fileid;
  private String type;
  /**
   * Primitive, so an instance that never had setSize called reports 0, not null.
   */
  private long size;
  private String md5;
  private String url;
  private String pdfUrl;
  private String description;
  private Date uploadTime;
  private EntityType module;
  private Integer smallImgHeight;
  private Integer smallImgWidth;
  private Integer imgHeight;
  private SimpleEmployee monopolyEmp;
  private List<FileOption> options;
  private List<FileObjExtendField> extendFields;
  private String encryptId;
  @JsonSerialize(using=ToStringSerializer.class)
  private Long employeeId;
  private String eteamsId;
  /**
   * Starts as an empty string, so getSignTip returns "" rather than null until set.
   */
  private String signTip = "";
  private boolean ban;
  @JsonSerialize(using=ToStringSerializer.class)
  private Long smallUrl;
  @JsonSerialize(using=ToStringSerializer.class)
  private Long bigUrl;
  @JsonSerialize(using=ToStringSerializer.class)
  private Long version;
  
  private Integer secLevel;
  
  @JsonSerialize(using=ToStringSerializer.class)
  private Long uploadEmployeeId;
  
  @JsonSerialize(using=ToStringSerializer.class)
  private Long uploadUser;
  
  private String uploadName;
  private String uploadUserName;
  private Boolean historyFlag;
  private Map<String, Object> mainAccess;
  private Map<String, Object> map;
  private String tenantKey;
  private String loadlink;
  /**
   * Stored by setExtName and shown by toString, but getExtName ignores it and derives the
   * extension from name.
   */
  private String extName;
  /**
   * Only written by setDoc; isDoc decides from docId instead.
   */
  private boolean doc;
  /**
   * Starts false and is stored by setImg, but getImg computes its answer from the file name.
   */
  private Boolean img = Boolean.valueOf(false);
  @JsonSerialize(using=ToStringSerializer.class)
  private Long docId;
  private String validity;
  private Integer secretLevel;
  private String secretLevelValidity;
  public String sensitiveWords; //敏感词

  public Integer sensitiveStatus; //敏感词校验状态

  public String sensitiveStatusMsg; //敏感词校验失败时的信息

  private String commonText;
  
  private Date updateTime;
  
  private Date createTime;
  
  private String resourceRight;
  
  private Integer fileStatus; //标识文件状态
  
  private Long fileVersionId; //文件版本ID，文件操作的唯一标识ID

  private Long fileHistoryId; //文件操作历史记录ID

  private Integer deleteType; //删除类型
  
  /**
   * Returns the same literal as the serialVersionUID field; the two values have to change
   * together.
   */
  public static long getSerialVersionUID() {
    return 2681280128946351846L;
  }

  public String getCommonText() {
		return commonText;
	}

	public void setCommonText(String commonText) {
		this.commonText = commonText;
	}

/**
 * Declared after the methods above but is an ordinary instance field, read by getImgWidth and
 * toString.
 */
private Integer imgWidth;

  //返回上传人员工ID
  public Long getUploadUser() {
    // Reads uploadEmployeeId, the same value getUploadEmployeeId returns; the uploadUser field
    // written by setUploadUser is only visible in toString.
    return this.uploadEmployeeId;
  }

  //返回上传人名称
  public String getUploadUserName() {
    // Reads uploadName, so it matches getUploadName; setUploadUserName writes a separate field
    // that this getter does not return.
    return this.uploadName;
  }
  
  public String getTenantKey() {
    return this.tenantKey;
  }

  
  public Date getUpdateTime() {
    return this.updateTime;
  }

  
  public void setUpdateTime(Date updateTime) {
    this.updateTime = updateTime;
  }

  
  public void setUploadUser(Long uploadUser) {
    this.uploadUser = uploadUser;
  }

  
  public void setUploadUserName(String uploadUserName) {
    this.uploadUserName = uploadUserName;
  }

  
  public void setExtName(String extName) {
    this.extName = extName;
  }

  
  public Boolean getImg() {
    // Ignores the img field and recomputes from the name on every call, so setImg has no effect on
    // the value read back here.
    return Boolean.valueOf(isImage());
  }

  
  public void setDoc(boolean doc) {
    this.doc = doc;
  }

  
  public void setImg(Boolean img) {
    this.img = img;
  }

  
  public boolean isDoc() {
    // Only a non-null, non-zero docId counts, so 0 and null both yield false; the doc field set by
    // setDoc plays no part.
    return (this.docId != null && this.docId.longValue() != 0L);
  }


  
  public String getEncryptId() {
    // When id is set, every call encrypts it again and overwrites the cached field, so a value
    // passed to setEncryptId survives only while id is null.
    if (getId() != null) {
      this.encryptId = CryptoUtil.encrypt(getId().toString());
    }
    return this.encryptId;
  }

  
  public Date getCreateTime() {
    return this.createTime;
  }

  
  public void setCreateTime(Date createTime) {
    this.createTime = createTime;
  }

  
  public Long getId() {
    return this.id;
  }

  
  public void setId(Long id) {
    this.id = id;
  }

  
  public void setEncryptId(String encryptId) {
    this.encryptId = encryptId;
  }

  
  public Integer getImgHeight() {
    return this.imgHeight;
  }


  
  public void setImgHeight(Integer imgHeight) {
    this.imgHeight = imgHeight;
  }


  
  public Integer getImgWidth() {
    return this.imgWidth;
  }


  
  public void setImgWidth(Integer imgWidth) {
    this.imgWidth = imgWidth;
  }

  
  public String getUrl() {
    return this.url;
  }


  
  public void setUrl(String url) {
    this.url = url;
  }

  
  public String getPdfUrl() {
    return this.pdfUrl;
  }


  
  public void setPdfUrl(String pdfUrl) {
    this.pdfUrl = pdfUrl;
  }


  
  public String getDescription() {
    return this.description;
  }


  
  public void setDescription(String description) {
    this.description = description;
  }


  
  public Date getUploadTime() {
    return this.uploadTime;
  }


  
  public void setUploadTime(Date uploadTime) {
    this.uploadTime = uploadTime;
  }

  
  public boolean isImage() {
    // Depends on getExtName, so a name of "photo.PNG" checks "png"; a null name gives false
    // without calling FileOperationConstant.
    return (getExtName() != null && FileOperationConstant.isImage(getExtName()));
  }

  /**
   * Resolves a category from getType: null or empty gives "other", any of the seven listed names
   * is returned unchanged, and every other value, such as "image/jpeg" produced for .jpg names, is
   * mapped through DocType.getFileType.
   */
  public String getDocType() {
    if (null != getType() && !getType().equals(""))
    {
      if (getType().equals("office") || 
        getType().equals("image") || 
        getType().equals("audio") || 
        getType().equals("video") || 
        getType().equals("text") || 
        getType().equals("pdf") || 
        getType().equals("html")) {
        
        return getType();
      }
      return DocType.getFileType((getType() != null) ? getType() : getType()).toString();
    }

    return "other";
  }

  
  public String getLoadlink() {
    return this.loadlink;
  }

  
  public void setLoadlink(String loadlink) {
    this.loadlink = loadlink;
  }

  
  public EntityType getModule() {
    // Fills in EntityType.all on first read, so this getter never returns null and the default is
    // written into the field; setModule(null) is undone by the next read.
    if (this.module == null) {
      this.module = EntityType.all;
    }
    
    return this.module;
  }

  
  public void setModule(EntityType module) {
    this.module = module;
  }

  
  /**
   * True whenever refId is non-null, including a refId of 0.
   */
  public boolean isHasRef() {
    return (getRefId() != null);
  }

  
  public String getExtName() {
    // A null name gives null, a name without a dot gives "", otherwise the text after the last dot
    // in lower case: "Report.Final.PDF" gives "pdf" and "notes." gives "".
    if (getName() == null) {
      return null;
    }
    
    if (getName().lastIndexOf(".") == -1) {
      return "";
    }
    int index = getName().lastIndexOf(".");
    return getName().substring(index + 1, getName().length()).toLowerCase();
  }
  
  public void setTenantKey(String tenantKey) {
    this.tenantKey = tenantKey;
  }
  
  /**
   * Copies name, size, type, url, uploadTime and module from fileObj and takes refId and tenantKey
   * from the arguments; id, md5, the uploader fields and the rest are left as they were. Because
   * it reads through getters, a source named "a.JPG" passes "image/jpeg" as type and a source
   * without a module passes EntityType.all.
   */
  public void setCopy(FileObj fileObj, Long refId, String tenantKey) {
    setName(fileObj.getName());
    setSize(fileObj.getSize());
    setType(fileObj.getType());
    setUrl(fileObj.getUrl());
    setRefId(refId);
    setUploadTime(fileObj.getUploadTime());
    setTenantKey(tenantKey);
    setModule(fileObj.getModule());
  }


  
  public Integer getSmallImgHeight() {
    return this.smallImgHeight;
  }

  
  public void setSmallImgHeight(Integer smallImgHeight) {
    this.smallImgHeight = smallImgHeight;
  }

  
  public Integer getSmallImgWidth() {
    return this.smallImgWidth;
  }


  
  public void setSmallImgWidth(Integer smallImgWidth) {
    this.smallImgWidth = smallImgWidth;
  }


  
  public void setName(String name) {
    this.name = name;
  }


  //jpg/jpeg文件名固定返回image/jpeg
  public String getType() {
    // The match ignores case, so "SCAN.JPEG" also gets "image/jpeg" whatever type was stored; for
    // all other names the stored type is returned, null included.
    if (getName() != null && (getName().toLowerCase().endsWith(".jpg") || getName().toLowerCase().endsWith(".jpeg"))) {
      return "image/jpeg";
    }
    return this.type;
  }

  
  public List<FileObjExtendField> getExtendFields() {
    return this.extendFields;
  }

  
  public void setExtendFields(List<FileObjExtendField> extendFields) {
    this.extendFields = extendFields;
  }


  
  public boolean isBan() {
    return this.ban;
  }


  
  public void setBan(boolean ban) {
    this.ban = ban;
  }


  
  public Long getEmployeeId() {
    return this.employeeId;
  }


  
  public void setEmployeeId(Long employeeId) {
    this.employeeId = employeeId;
  }


  
  public String getEteamsId() {
    return this.eteamsId;
  }


  
  public void setEteamsId(String eteamsId) {
    this.eteamsId = eteamsId;
  }

  
  public Long getSmallUrl() {
    return this.smallUrl;
  }

  
  public void setSmallUrl(Long smallUrl) {
    this.smallUrl = smallUrl;
  }

  
  public Long getBigUrl() {
    return this.bigUrl;
  }

  
  public void setBigUrl(Long bigUrl) {
    this.bigUrl = bigUrl;
  }
  
  public Long getVersion() {
    return this.version;
  }

  
  public void setVersion(Long version) {
    this.version = version;
  }
  
  public String getSignTip() {
    return this.signTip;
  }
  

  public void setSignTip(String signTip) {
    this.signTip = signTip;
  }
  

  public Long getUploadEmployeeId() {
    return this.uploadEmployeeId;
  }

  
  public void setUploadEmployeeId(Long uploadEmployeeId) {
    this.uploadEmployeeId = uploadEmployeeId;
  }

  
  public String getUploadName() {
    return this.uploadName;
  }

  
  public void setUploadName(String uploadName) {
    this.uploadName = uploadName;
  }

  
  public Integer getSecLevel() {
    return this.secLevel;
  }

  
  public void setSecLevel(Integer secLevel) {
    this.secLevel = secLevel;
  }

  
  public Boolean getHistoryFlag() {
    return this.historyFlag;
  }

  
  public void setHistoryFlag(Boolean historyFlag) {
    this.historyFlag = historyFlag;
  }

  
  public Map<String, Object> getMainAccess() {
    return this.mainAccess;
  }

  
  public void setMainAccess(Map<String, Object> mainAccess) {
    this.mainAccess = mainAccess;
  }
  
  public Long getRefId() {
    return this.refId;
  }


  
  public void setRefId(Long refId) {
    this.refId = refId;
  }


  
  public String getName() {
    return this.name;
  }


  
  public Long getFileid() {
    // Returns id, so the value from setFileid is never returned by this getter.
    return getId();
  }


  
  public void setFileid(Long fileid) {
    this.fileid = fileid;
  }


  
  public void setType(String type) {
    this.type = type;
  }


  
  public long getSize() {
    return this.size;
  }


  
  public void setSize(long size) {
    this.size = size;
  }


  
  public String getMd5() {
    return this.md5;
  }


  
  public void setMd5(String md5) {
    this.md5 = md5;
  }

  
  public SimpleEmployee getMonopolyEmp() {
    return this.monopolyEmp;
  }

  
  public void setMonopolyEmp(SimpleEmployee monopolyEmp) {
    this.monopolyEmp = monopolyEmp;
  }

  
  public List<FileOption> getOptions() {
    return this.options;
  }

  
  public void setOptions(List<FileOption> options) {
    this.options = options;
  }

  
  public Map<String, Object> getMap() {
    return this.map;
  }

  
  public void setMap(Map<String, Object> map) {
    this.map = map;
  }

  
  public Long getDocId() {
    // Replaces null with 0 and stores it, so after the first read the field is 0 rather than null
    // and isDoc stays false.
    if (this.docId == null) {
      this.docId = Long.valueOf(0L);
    }
    return this.docId;
  }

  
  public void setDocId(Long docId) {
    this.docId = docId;
  }

  
  public String getValidity() {
    return this.validity;
  }

  
  public void setValidity(String validity) {
    this.validity = validity;
  }

  
  public Integer getSecretLevel() {
    return this.secretLevel;
  }

  
  public void setSecretLevel(Integer secretLevel) {
    this.secretLevel = secretLevel;
  }

  
  public String getSecretLevelValidity() {
    return this.secretLevelValidity;
  }

  
  public void setSecretLevelValidity(String secretLevelValidity) {
    this.secretLevelValidity = secretLevelValidity;
  }

  
  public String getSensitiveWords() {
    return this.sensitiveWords;
  }

  
  public void setSensitiveWords(String sensitiveWords) {
    this.sensitiveWords = sensitiveWords;
  }

  
  public Integer getSensitiveStatus() {
    return this.sensitiveStatus;
  }

  
  public void setSensitiveStatus(Integer sensitiveStatus) {
    this.sensitiveStatus = sensitiveStatus;
  }

  
  public String getSensitiveStatusMsg() {
    return this.sensitiveStatusMsg;
  }

  
  public void setSensitiveStatusMsg(String sensitiveStatusMsg) {
    this.sensitiveStatusMsg = sensitiveStatusMsg;
  }



  @Override
  public String toString()
  {
    // Concatenates raw fields, not getters, so type, fileid, extName, img and module show what was
    // stored rather than the derived values; fileVersionId, fileHistoryId and deleteType are not
    // included.
    return "FileObj{id=" + this.id + ", refId=" + this.refId + ", name='" + this.name + '\'' + ", fileid=" + this.fileid + ", type='" + this.type + '\'' + ", size=" + this.size + ", md5='" + this.md5 + '\'' + ", url='" + this.url + '\'' + ", pdfUrl='" + this.pdfUrl + '\'' + ", description='" + this.description + '\'' + ", uploadTime=" + this.uploadTime + ", module=" + this.module + ", smallImgHeight=" + this.smallImgHeight + ", smallImgWidth=" + this.smallImgWidth + ", imgHeight=" + this.imgHeight + ", monopolyEmp=" + this.monopolyEmp + ", options=" + this.options + ", extendFields=" + this.extendFields + ", encryptId='" + this.encryptId + '\'' + ", employeeId=" + this.employeeId + ", eteamsId='" + this.eteamsId + '\'' + ", signTip='" + this.signTip + '\'' + ", ban=" + this.ban + ", smallUrl=" + this.smallUrl + ", bigUrl=" + this.bigUrl + ", version=" + this.version + ", secLevel=" + this.secLevel + ", uploadEmployeeId=" + this.uploadEmployeeId + ", uploadUser=" + this.uploadUser + ", uploadName='" + this.uploadName + '\'' + ", uploadUserName='" + this.uploadUserName + '\'' + ", historyFlag=" + this.historyFlag + ", mainAccess=" + this.mainAccess + ", map=" + this.map + ", tenantKey='" + this.tenantKey + '\'' + ", loadlink='" + this.loadlink + '\'' + ", extName='" + this.extName + '\'' + ", doc=" + this.doc + ", img=" + this.img + ", docId=" + this.docId + ", validity='" + this.validity + '\'' + ", secretLevel=" + this.secretLevel + ", secretLevelValidity='" + this.secretLevelValidity + '\'' + ", sensitiveWords='" + this.sensitiveWords + '\'' + ", sensitiveStatus=" + this.sensitiveStatus + ", sensitiveStatusMsg='" + this.sensitiveStatusMsg + '\'' + ", commonText='" + this.commonText + '\'' + ", updateTime=" + this.updateTime + ", createTime=" + this.createTime + ", resourceRight='" + this.resourceRight + '\'' + ", fileStatus=" + this.fileStatus + ", imgWidth=" + this.imgWidth + '}';
  }

  
  public boolean isQysFile() {
    // A blank or null name gives false. Only ".doc" has to end the lower-cased name; every other
    // extension may appear anywhere in it, so "plan.pdf.zip" and "page.html.bak" both give true,
    // and ".xls" or ".htm" inside a longer name already match.
    if (StringUtils.isNotBlank(getName()) && (getName().toLowerCase().endsWith(".doc") || getName().toLowerCase().contains(".docx") || getName().toLowerCase().contains(".pdf") || getName().toLowerCase().contains(".jpeg") || getName().toLowerCase().contains(".png") || getName().toLowerCase().contains(".jpg") || getName().toLowerCase().contains(".gif") || getName().toLowerCase().contains(".tiff") || getName().toLowerCase().contains(".html") || getName().toLowerCase().contains(".htm") || getName().toLowerCase().contains(".xls") || getName().toLowerCase().contains(".xlsx")))
      return true; 
    return false;
  }

  
  public String getResourceRight() {
    return this.resourceRight;
  }

  
  public void setResourceRight(String resourceRight) {
    this.resourceRight = resourceRight;
  }

  
  public Integer getFileStatus() {
    return this.fileStatus;
  }

  
  public void setFileStatus(Integer fileStatus) {
    this.fileStatus = fileStatus;
  }

  
  public Long getFileVersionId() {
    return this.fileVersionId;
  }

  
  public void setFileVersionId(Long fileVersionId) {
    this.fileVersionId = fileVersionId;
  }

  
  public Long getFileHistoryId() {
    return this.fileHistoryId;
  }

  
  public void setFileHistoryId(Long fileHistoryId) {
    this.fileHistoryId = fileHistoryId;
  }

  
  /**
   * Prefers fileVersionId and falls back to id only when it is null, so the result is null only if
   * both are null.
   */
  public Long getFileUniqueIdentifier() {
    return (this.fileVersionId == null) ? this.id : this.fileVersionId;
  }

  
  public Integer getDeleteType() {
    return this.deleteType;
  }

  
  public void setDeleteType(Integer deleteType) {
    this.deleteType = deleteType;
  }
}
