<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html>
<head><title>New control</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>New control</h2>
<html:form action="/ControlCreate">
  <table>
    <tr><td>Name</td><td><html:text property="name"/></td></tr>
    <tr><td>Type</td><td>
      <html:select property="controlTypeDesc">
        <html:options collection="controlTypes" property="description" labelProperty="description"/>
      </html:select>
    </td></tr>
    <tr><td>Category</td><td>
      <html:select property="categoryId">
        <html:options collection="categories" property="id" labelProperty="name"/>
      </html:select>
    </td></tr>
    <tr><td>Graphic</td><td><html:text property="graphic"/></td></tr>
    <tr><td>Force lockstep</td><td><html:checkbox property="forceLockstep" value="true"/></td></tr>
    <tr><td></td><td><html:submit value="Create"/> <html:cancel value="Cancel"/></td></tr>
  </table>
</html:form>
</body>
</html>
