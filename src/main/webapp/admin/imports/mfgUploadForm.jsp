<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html>
<head><title>Import a manufacturer configuration file</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Import a manufacturer configuration file</h2>
<html:form action="/MfgUpload.do?action=upload" method="post" enctype="multipart/form-data">
<table>
  <tr><td>Manufacturer</td>
      <td><html:select property="mfgBean.mfgId">
            <html:options collection="manufacturers" property="mfgId" labelProperty="mfgId"/>
          </html:select></td></tr>
  <tr><td>Device</td>
      <td><html:select property="hardwareDevice">
            <html:options collection="devices" property="hardwareId" labelProperty="name"/>
          </html:select></td></tr>
  <tr><td>Theme</td>
      <td><html:select property="theme">
            <html:options collection="themes" property="name" labelProperty="name"/>
          </html:select></td></tr>
  <tr><td>File</td><td><html:file property="theFile"/></td></tr>
</table>
<html:submit value="Import"/>
</html:form>
<p><a href="<%= request.getContextPath() %>/UploadManagerList.do">Upload manager</a></p>
</body>
</html>
