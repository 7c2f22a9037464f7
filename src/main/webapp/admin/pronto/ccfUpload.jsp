<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html>
<head><title>Pronto CCF upload</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Upload a Pronto CCF file</h2>
<html:form action="/CCFUpload" method="post" enctype="multipart/form-data">
  <input type="hidden" name="action" value="upload"/>
  <p>CCF file: <html:file property="ccfFile"/></p>
  <p>Device:
    <html:select property="hardwareDeviceId">
      <logic:present name="devices">
        <html:options collection="devices" property="hardwareId" labelProperty="name"/>
      </logic:present>
    </html:select></p>
  <p>Address: <html:text property="address"/> (e.g. 1:1)</p>
  <p>View:
    <html:select property="viewId">
      <logic:present name="views">
        <html:options collection="views" property="id" labelProperty="name"/>
      </logic:present>
    </html:select></p>
  <p>Repeat count: <html:text property="repeatCount"/></p>
  <p><html:submit value="Upload"/></p>
</html:form>
</body>
</html>
