<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<html>
<head><title>Condition on a control's state</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<% String cid = String.valueOf(request.getAttribute("controlId")); %>
<h2>Choose the control whose state the condition compares</h2>
<p>Category:
  <logic:iterate id="gc" name="groupedCategories" type="com.brivivan.common.XCategory">
    <a href="ConditionalControlListFull.do?controlId=<%= cid %>&amp;filter=<%= gc.getId() %>"><bean:write name="gc" property="name"/></a>
  </logic:iterate>
</p>
<form action="ConditionalControlListFull.do" method="get">
  <input type="hidden" name="controlId" value="<%= cid %>"/>
  Search: <input type="text" name="searchText" value="<bean:write name="searchText"/>"/> <input type="submit" value="Search"/>
</form>
<display:table name="controls" uid="ctrl" class="list">
  <display:column property="name" title="Name"/>
  <display:column property="controlTypeDesc" title="Type"/>
  <display:column property="categoryName" title="Category"/>
  <display:column title="Choose">
    <% com.brivivan.controls.Control c1 = (com.brivivan.controls.Control) pageContext.getAttribute("ctrl");
       if (c1 != null) { %>
    <a href="ConditionalControlCreate.do?controlId=<%= cid %>&amp;controlStateId=<%= c1.getId() %>">choose</a><% } %>
  </display:column>
</display:table>
<p><a href="ControlRetrieve.do?controlId=<%= cid %>">Back to the control</a></p>
</body>
</html>
