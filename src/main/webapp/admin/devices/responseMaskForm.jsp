<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<html>
<head><title>Response mask</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h1>Response mask</h1>
<p>The key is the first word of a device answer. In the mask, each '.' takes the answer's character
at that place and each word X takes the answer's word at that place; other text stays as written.</p>
<logic:empty name="responseMaskForm" property="responseId">
<html:form action="/ResponseMaskCreate">
<table>
  <tr><td>Response key</td><td><html:text property="responseKey"/></td></tr>
  <tr><td>Mask</td><td><html:text property="mask" size="40"/></td></tr>
</table>
<html:submit value="Create"/> <html:cancel/>
</html:form>
</logic:empty>
<logic:notEmpty name="responseMaskForm" property="responseId">
<html:form action="/ResponseMaskUpdate">
<html:hidden property="responseId"/>
<table>
  <tr><td>Response key</td><td><html:text property="responseKey"/></td></tr>
  <tr><td>Mask</td><td><html:text property="mask" size="40"/></td></tr>
</table>
<html:submit value="Save"/> <html:cancel/>
</html:form>
</logic:notEmpty>
</body>
</html>
