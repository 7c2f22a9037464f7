<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<% String c = request.getContextPath(); %>
<html>
<head><title>New command</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>New command</h2>
<html:form action="/CommandCreate">
  Name: <html:text property="name" size="40"/><br/>
  Description: <html:text property="description" size="60"/><br/>
  Device: <html:select property="hardwareDeviceId">
    <html:option value="0">(none)</html:option>
    <html:options collection="devices" property="hardwareId" labelProperty="name"/>
  </html:select><br/>
  Address ({0}): <html:text property="address"/><br/>
  Command ({0} address, {1} value): <html:text property="command" size="60"/><br/>
  Returns a response: <html:checkbox property="returnsResponse"/><br/>
  Category: <html:select property="categoryId">
    <html:options collection="categories" property="id" labelProperty="name"/>
  </html:select><br/>
  <html:submit value="Create"/> <html:cancel/>
</html:form>
<p><a href="<%= c %>/CommandList.do">Back to the commands</a></p>
</body>
</html>
