<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<html>
<head><title>State determiners</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>State determiners</h2>
<p><a href="DeterminerNew.do">New determiner</a> | <a href="ControlList.do">Controls</a></p>
<display:table name="determiners" uid="det" class="list">
  <display:column property="determinerId" title="Id"/>
  <display:column property="conversionTypeString" title="Type"/>
  <display:column property="expectedResponse" title="Expected response"/>
  <display:column property="comparator" title="Comparator"/>
  <display:column property="state" title="State"/>
  <display:column property="graphicState" title="Graphic state"/>
  <display:column title="Actions">
    <% com.brivivan.common.StateDeterminer sd = (com.brivivan.common.StateDeterminer) pageContext.getAttribute("det");
       if (sd != null) { %>
    <a href="DeterminerRetrieve.do?determinerId=<%= sd.getDeterminerId() %>">edit</a>
    <a href="DeterminerDelete.do?id=<%= sd.getDeterminerId() %>">delete</a>
    <% } %>
  </display:column>
</display:table>
</body>
</html>
