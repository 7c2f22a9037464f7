<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>Remap displays</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<% Object vid = request.getAttribute("viewId"); Object rf = request.getAttribute("viewRemapForm");
   if (vid == null && rf != null) vid = ((com.brivivan.admin.ViewRemapForm) rf).getViewId(); %>
<h2>Remap displays</h2>
<% if (request.getAttribute("viewId") != null) { %><p class="message">The display fields of view <%= vid %> were remapped.</p><% } %>
<p><a href="<%= request.getContextPath() %>/ViewRetrieve.do?viewId=<%= vid %>">Back to the view</a> |
   <a href="<%= request.getContextPath() %>/ViewList.do">Views</a></p>
</body>
</html>
