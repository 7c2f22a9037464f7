<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<html>
<head><title>Command categories</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Command categories</h2>
<p><a href="<%= request.getContextPath() %>/CategoryNew.do">New category</a></p>
<display:table name="requestScope.categories" id="cat">
  <display:column property="id" title="Id"/>
  <display:column title="Name"><a href="<%= request.getContextPath() %>/CategoryRetrieve.do?categoryId=${cat.id}">${cat.name}</a></display:column>
  <display:column property="parentId" title="Parent id"/>
  <display:column title="Delete"><a href="<%= request.getContextPath() %>/CategoryDelete.do?id=${cat.id}">delete</a></display:column>
</display:table>
</body>
</html>
