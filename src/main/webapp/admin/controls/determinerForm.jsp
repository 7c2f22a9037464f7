<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.*" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html>
<head><title>State determiner</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>State determiner</h2>
<%
  org.apache.struts.action.DynaActionForm f = (org.apache.struts.action.DynaActionForm) request.getAttribute("determinerForm");
  String submitURI = (String) request.getAttribute("submitURI");
  String formAction = submitURI == null ? "/DeterminerCreate.do" : submitURI;
  String conv = String.valueOf(f.get("conversionType"));
  String comp = String.valueOf(f.get("comparator"));
  String fire = String.valueOf(f.get("fireControlId"));
%>
<html:form action="<%= formAction %>">
  <html:hidden property="controlId"/>
  <% if (submitURI != null) { %><html:hidden property="determinerId"/><% } %>
  <table>
    <tr><td>Conversion type</td><td><select name="conversionType">
      <% for (Map.Entry<String, String> e : (Set<Map.Entry<String, String>>) request.getAttribute("conversionTypes")) { %>
      <option value="<%= e.getKey() %>"<%= e.getKey().equals(conv) ? " selected=\"selected\"" : "" %>><%= e.getValue() %></option><% } %>
    </select></td></tr>
    <tr><td>Expected response</td><td><html:text property="expectedResponse" size="40"/></td></tr>
    <tr><td>Comparator</td><td><select name="comparator">
      <% for (String c : (List<String>) request.getAttribute("comparators")) { %>
      <option value="<%= c.replace("<", "&lt;").replace(">", "&gt;") %>"<%= c.equals(comp) ? " selected=\"selected\"" : "" %>><%= c.replace("<", "&lt;").replace(">", "&gt;") %></option><% } %>
    </select></td></tr>
    <tr><td>State</td><td><html:text property="state"/></td></tr>
    <tr><td>Graphic state</td><td><html:text property="graphicState"/>
      <%= request.getAttribute("graphics") %></td></tr>
    <tr><td>Fire control</td><td><select name="fireControlId">
      <option value="0">(none)</option>
      <% for (Map.Entry<String, Integer> e : ((SortedMap<String, Integer>) request.getAttribute("controlNames")).entrySet()) { %>
      <option value="<%= e.getValue() %>"<%= String.valueOf(e.getValue()).equals(fire) ? " selected=\"selected\"" : "" %>><%= e.getKey() %></option><% } %>
    </select></td></tr>
    <tr><td></td><td><html:submit value="Save"/> <html:cancel value="Cancel"/></td></tr>
  </table>
</html:form>
<p><a href="DeterminerList.do">Back to the determiners</a></p>
</body>
</html>
