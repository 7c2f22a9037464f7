<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html>
<head><title>Add state determiners</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Add state determiners to the control</h2>
<html:form action="/DeterminerAdd">
  <html:hidden property="controlId"/>
  <display:table name="determiners" uid="det" class="list">
    <display:column title="Add">
      <% com.brivivan.common.StateDeterminer sd = (com.brivivan.common.StateDeterminer) pageContext.getAttribute("det");
         if (sd != null) { %><input type="checkbox" name="IDs" value="<%= sd.getDeterminerId() %>"/><% } %>
    </display:column>
    <display:column property="expectedResponse" title="Expected response"/>
    <display:column property="comparator" title="Comparator"/>
    <display:column property="state" title="State"/>
    <display:column property="graphicState" title="Graphic state"/>
  </display:table>
  <p><html:submit value="Add"/> <html:cancel value="Back"/></p>
</html:form>
</body>
</html>
