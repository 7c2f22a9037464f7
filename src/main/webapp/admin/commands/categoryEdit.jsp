<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html>
<head><title>Edit command category</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Edit command category</h2>
<html:form action="/CategoryUpdate">
  <%-- both ids: update reads categoryId, and the copy onto the category writes id --%>
  <html:hidden property="categoryId"/>
  <html:hidden property="id"/>
  Name: <html:text property="name"/><br/>
  Parent: <html:select property="parentId">
    <html:option value="0">(none)</html:option>
    <html:options collection="categories" property="id" labelProperty="name"/>
  </html:select><br/>
  <html:submit value="Update"/> <html:cancel/>
</html:form>
</body>
</html>
