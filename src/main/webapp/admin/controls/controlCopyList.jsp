<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html>
<head><title>Copy a control</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Copy a control</h2>
<html:form action="/ControlListCopy" method="get">
  Category:
  <html:select property="filter">
    <html:options collection="categories" property="id" labelProperty="name"/>
  </html:select>
  <input type="submit" value="Show"/>
</html:form>
<display:table name="controls" uid="ctrl" class="list">
  <display:column property="name" title="Name"/>
  <display:column property="controlTypeDesc" title="Type"/>
  <display:column property="categoryName" title="Category"/>
  <display:column title="Copy">
    <form action="ControlCopy.do" method="post">
      <input type="hidden" name="controlId" value="<%= pageContext.getAttribute("ctrl") == null ? 0 : ((com.brivivan.controls.Control) pageContext.getAttribute("ctrl")).getId() %>"/>
      <input type="submit" value="Copy"/>
    </form>
  </display:column>
</display:table>
<p><a href="ControlList.do">Back to the controls</a></p>
</body>
</html>
