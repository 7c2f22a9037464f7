<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<html>
<head><title>Control category</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Control category</h2>
<html:form action="/ControlCategoryList">
  <bean:define id="catId" name="controlCategoryForm" property="categoryId" type="java.lang.String"/>
  <input type="hidden" name="action" value="<%= "0".equals(catId) ? "create" : "update" %>"/>
  <html:hidden property="categoryId"/>
  <table>
    <tr><td>Name</td><td><html:text property="name"/></td></tr>
    <tr><td>Parent</td><td>
      <html:select property="parentId">
        <html:options collection="categories" property="id" labelProperty="name"/>
      </html:select>
    </td></tr>
    <tr><td></td><td><html:submit value="Save"/></td></tr>
  </table>
</html:form>
<p><a href="ControlCategoryList.do">Back to the categories</a></p>
</body>
</html>
