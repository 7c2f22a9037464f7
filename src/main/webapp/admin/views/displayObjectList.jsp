<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ page import="com.brivivan.admin.DisplayObjectForm" %>
<% String c = request.getContextPath();
   DisplayObjectForm df = (DisplayObjectForm) session.getAttribute("displayObjectForm");
   String vid = request.getParameter("viewId"); String q = vid == null ? "" : "&amp;viewId=" + vid;
   String ot = request.getParameter("objType"); if (ot != null) q += "&amp;objType=" + ot;
   boolean views = Boolean.valueOf(request.getParameter("displayViews")).booleanValue(); if (views) q += "&amp;displayViews=true";
   String tk = "&amp;" + org.apache.struts.taglib.html.Constants.TOKEN_KEY + "=" + session.getAttribute(org.apache.struts.Globals.TRANSACTION_TOKEN_KEY); %>
<html>
<head><title>Display objects</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Display objects<% if (vid != null) { %> in view <%= vid %><% } %></h2>
<p>Show: <a href="<%= c %>/DisplayObjectList.do">controls on views</a> |
   <a href="<%= c %>/DisplayObjectList.do?displayViews=true">view navigators</a>
<% if (vid != null) { %> | <a href="<%= c %>/DisplayObjectList.do?viewId=<%= vid %>">controls of other views</a>
   | <a href="<%= c %>/DisplayObjectList.do?viewId=<%= vid %>&amp;objType=view">navigators of other views</a>
   | <a href="<%= c %>/ViewRetrieve.do?viewId=<%= vid %>">back to the view</a><% } %></p>
<p><a href="<%= c %>/DisplayObjectList.do?action=new<%= q %>">New display object</a></p>
<html:form action="/DisplayObjectList">
<input type="hidden" name="action" value="copy"/>
<table border="1">
  <tr><th>Copy</th><th>Id</th><th>Name</th><th>Order</th><th>In view</th><th>Control / leads to view</th><th>Template</th><th></th></tr>
<logic:notEmpty name="displayObjectForm" property="displayObjectList">
<logic:iterate id="d" name="displayObjectForm" property="displayObjectList" type="com.brivivan.view.DisplayObject">
  <tr><td><input type="checkbox" name="display_<%= d.getId() %>" value="on"/></td>
      <td><%= d.getId() %></td>
      <td><bean:write name="d" property="name"/></td>
      <td><%= d.getDisplayOrder() %></td>
      <td><bean:write name="d" property="inViewName"/></td>
      <td><% if (d.getControlId() != 0) { %><bean:write name="d" property="controlName"/><% } else { %><bean:write name="d" property="viewName"/><% } %></td>
      <td><bean:write name="d" property="displayTemplate"/></td>
      <td><a href="<%= c %>/DisplayObjectList.do?action=retrieve&amp;displayId=<%= d.getId() %><%= q %>">Edit</a>
          <a href="<%= c %>/DisplayObjectList.do?action=delete&amp;displayId=<%= d.getId() %><%= q %><%= tk %>" onclick="return confirm('Delete?')">Delete</a></td></tr>
</logic:iterate>
</logic:notEmpty>
</table>
<p>Copy the checked objects to view
<select name="viewId">
<logic:iterate id="v" name="displayObjectForm" property="viewList" type="com.brivivan.view.View">
  <option value="<%= v.getId() %>" <%= String.valueOf(v.getId()).equals(vid) ? "selected=\"selected\"" : "" %>><bean:write name="v" property="name"/> (<bean:write name="v" property="theme"/>)</option>
</logic:iterate>
</select> <input type="submit" value="Copy"/></p>
</html:form>
</body>
</html>
