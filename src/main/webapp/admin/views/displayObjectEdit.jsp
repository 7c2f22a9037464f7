<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ page import="com.brivivan.admin.DisplayObjectForm,com.brivivan.view.DisplayControl" %>
<% DisplayObjectForm df = (DisplayObjectForm) session.getAttribute("displayObjectForm");
   boolean control = df.getDisplayObject() instanceof DisplayControl;
   String vid = request.getParameter("viewId"); %>
<html>
<head><title>Display object</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2><%= "new".equals(df.getAction()) ? "New" : "Edit" %> <%= control ? "control on a view" : "view navigator" %></h2>
<html:form action="/DisplayObjectList">
  <input type="hidden" name="action" value="<%= "new".equals(df.getAction()) ? "create" : "update" %>"/>
  <% if (vid != null) { %><input type="hidden" name="viewId" value="<%= vid %>"/><% } %>
  <% if (!control) { %><input type="hidden" name="displayViews" value="true"/><% } %>
  <table>
    <tr><td>Name</td><td><html:text property="displayObject.name"/></td></tr>
    <tr><td>Order</td><td><html:text property="displayObject.displayOrder"/></td></tr>
    <tr><td>In view</td><td><html:select property="displayObject.inView">
      <html:optionsCollection name="displayObjectForm" property="viewList" value="id" label="name"/></html:select></td></tr>
<% if (control) { %>
    <tr><td>Control</td><td><html:select property="displayObject.controlId">
      <html:optionsCollection name="displayObjectForm" property="controlList" value="id" label="name"/></html:select></td></tr>
<% } else { %>
    <tr><td>Leads to view</td><td><html:select property="displayObject.viewId">
      <html:optionsCollection name="displayObjectForm" property="viewList" value="id" label="name"/></html:select></td></tr>
<% } %>
    <tr><td>Template</td><td><html:text property="displayObject.displayTemplate"/></td></tr>
    <tr><td>Flash template</td><td><html:text property="displayObject.flashTemplate"/></td></tr>
    <tr><td>Graphic</td><td><html:text property="displayObject.graphic"/></td></tr>
    <tr><td>Fire control id</td><td><html:text property="displayObject.fireControlId"/></td></tr>
    <tr><td></td><td><html:submit value="Save"/></td></tr>
  </table>
</html:form>
</body>
</html>
