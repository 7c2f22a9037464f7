<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<html>
<head><title>Control categories</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Control categories</h2>
<p><a href="ControlCategoryList.do?action=new">New category</a> | <a href="ControlList.do">Controls</a></p>
<display:table name="categories" uid="cat" class="list">
  <display:column property="id" title="Id"/>
  <display:column property="name" title="Name"/>
  <display:column property="parentId" title="Parent"/>
  <display:column title="Actions"><% if (pageContext.getAttribute("cat") != null) { %>
    <a href="ControlCategoryList.do?action=retrieve&amp;categoryId=<%= ((com.brivivan.common.XCategory) pageContext.getAttribute("cat")).getId() %>">edit</a>
    <a href="ControlCategoryList.do?action=delete&amp;categoryId=<%= ((com.brivivan.common.XCategory) pageContext.getAttribute("cat")).getId() %>">delete</a><% } %>
  </display:column>
</display:table>
</body>
</html>
