<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<html>
<head><title>Controls</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Controls</h2>
<p><a href="ControlNew.do">New control</a> | <a href="ControlListCopy.do">Copy a control</a> |
   <a href="ControlCategoryList.do">Control categories</a> | <a href="DeterminerList.do">State determiners</a></p>
<p>Category:
  <logic:iterate id="gc" name="groupedCategories" type="com.brivivan.common.XCategory">
    <a href="ControlList.do?filter=<%= gc.getId() %>"><bean:write name="gc" property="name"/></a>
  </logic:iterate>
  <logic:present name="prev"><a href="ControlList.do?group=<bean:write name="prev"/>">&lt;</a></logic:present>
  <logic:present name="next"><a href="ControlList.do?group=<bean:write name="next"/>">&gt;</a></logic:present>
</p>
<form action="ControlListFull.do" method="get">
  Search: <input type="text" name="searchText" value=""/> <input type="submit" value="Search"/>
</form>
<display:table name="controls" uid="ctrl" class="list">
  <display:column property="id" title="Id"/>
  <display:column property="name" title="Name"/>
  <display:column property="controlTypeDesc" title="Type"/>
  <display:column property="categoryName" title="Category"/>
  <display:column title="Actions">
    <% com.brivivan.controls.Control c1 = (com.brivivan.controls.Control) pageContext.getAttribute("ctrl");
       int ctrlId = c1 == null ? 0 : c1.getId(); %>
    <a href="ControlRetrieve.do?controlId=<%= ctrlId %>">edit</a>
    <a href="ControlCopy.do?controlId=<%= ctrlId %>">copy</a>
    <a href="ControlDelete.do?id=<%= ctrlId %>">delete</a>
  </display:column>
</display:table>
</body>
</html>
