<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html>
<head><title>Upload a theme</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h1>Upload a theme</h1>
<p>A .zip file is unpacked as a new theme named after the file (e.g. sunset.zip gives theme "sunset"), with the
   description below. An .xml file of flash templates is added to the existing theme whose description or name
   is given below.</p>
<html:form action="/ThemeUploadForm.do?action=upload" method="post" enctype="multipart/form-data">
  <input type="hidden" name="action" value="upload"/>
  <table>
    <tr><td>Theme description / name</td><td><html:text property="themeName"/></td></tr>
    <tr><td>File</td><td><html:file property="theFile"/></td></tr>
    <tr><td></td><td><html:submit value="Upload"/> <html:cancel/></td></tr>
  </table>
</html:form>
</body>
</html>
