<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<%@ page import="com.brivivan.view.DisplayObject,com.brivivan.view.View,com.brivivan.db.sql.ViewMapDao,org.apache.struts.action.DynaActionForm" %>
<% String c = request.getContextPath();
   DynaActionForm vf = (DynaActionForm) request.getAttribute("viewForm");
   Integer viewId = (Integer) vf.get("viewId"); %>
<html>
<head><title>View</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>View <bean:write name="viewForm" property="name"/> (<%= viewId %>)</h2>
<logic:present name="copyview"><p class="message">This view is a new copy.</p></logic:present>
<p>Theme: <bean:write name="themeDescription" ignore="true"/> |
   <a href="<%= c %>/ViewCopy.do?id=<%= viewId %>">Copy</a> |
   <a href="<%= c %>/ViewExport.do?viewId=<%= viewId %>">Export as XML</a> |
   <a href="<%= c %>/DisplayObjectList.do?viewId=<%= viewId %>">Display objects</a> |
   <a href="<%= c %>/ViewList.do">Views</a></p>

<html:form action="/ViewUpdate">
  <html:hidden property="id"/>
  <html:hidden property="viewId"/>
  <html:hidden property="theme"/>
  <table>
    <tr><td>Name</td><td><html:text property="name"/></td></tr>
    <tr><td>Description</td><td><html:text property="description"/></td></tr>
    <tr><td>Template</td><td><html:select property="viewTemplate">
      <html:option value=""></html:option>
      <logic:present name="viewTemplates"><html:options name="viewTemplates"/></logic:present></html:select></td></tr>
    <tr><td>Flash template</td><td><html:select property="flashTemplate">
      <html:option value=""></html:option>
      <html:options collection="viewFlashTemplates" property="template" labelProperty="template"/></html:select></td></tr>
    <tr><td>Refresh rate</td><td><html:text property="refreshRate"/></td></tr>
    <tr><td>Fire control id</td><td><html:text property="fireControlId"/></td></tr>
  </table>

  <h3>View navigators</h3>
  <display:table name="displayViewList" uid="nav" decorator="com.brivivan.admin.displaytag.ViewNavigatorListDecorator">
    <display:column property="id" title="Id"/>
    <display:column property="displayOrder" title="Order"/>
    <display:column property="name" title="Name"/>
    <display:column property="viewName" title="Leads to view"/>
    <display:column title="Remove"><input type="checkbox" name="removeDisplayControls" value="<%= ((DisplayObject) nav).getId() %>"/>
      <a href="<%= c %>/ViewRemove.do?viewId=<%= viewId %>&amp;displayId=<%= ((DisplayObject) nav).getId() %>">remove now</a></display:column>
  </display:table>

  <h3>Controls</h3>
  <display:table name="displayControlList" uid="ctl" decorator="com.brivivan.admin.displaytag.DisplayControlListDecorator">
    <display:column property="id" title="Id"/>
    <display:column property="displayOrder" title="Order"/>
    <display:column property="name" title="Name"/>
    <display:column property="controlName" title="Control"/>
    <display:column title="Remove"><input type="checkbox" name="removeDisplayControls" value="<%= ((DisplayObject) ctl).getId() %>"/>
      <a href="<%= c %>/ViewRemove.do?viewId=<%= viewId %>&amp;displayId=<%= ((DisplayObject) ctl).getId() %>">remove now</a></display:column>
  </display:table>

  <p><html:submit value="Save"/> <html:submit property="list" value="Save and back to the list"/> <html:cancel/></p>
</html:form>

<h3>Add controls</h3>
<html:form action="/ViewAdd">
  <html:hidden property="viewId"/>
  <input type="hidden" name="type" value="control"/>
  <select name="selectedDisplayObjects" multiple="multiple" size="6">
  <logic:iterate id="cn" name="controlNames" type="java.util.Map.Entry">
    <option value="<%= cn.getValue() %>"><bean:write name="cn" property="key"/></option>
  </logic:iterate>
  </select>
  <html:submit value="Add controls"/>
</html:form>

<h3>Add a navigator to another view</h3>
<html:form action="/ViewAdd">
  <html:hidden property="viewId"/>
  <input type="hidden" name="type" value="view"/>
  <select name="selectedDisplayObjects">
  <% for (Object o : new ViewMapDao().getViewListByTheme((String) vf.get("theme"))) { View v = (View) o;
       if (v.getId() != viewId.intValue()) { %>
    <option value="<%= v.getId() %>"><%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(v.getName()) %></option>
  <% } } %>
  </select>
  <html:submit value="Add navigator"/>
</html:form>

<h3>Remap display fields</h3>
<p>A properties file: <code>type=html|flash|graphic</code>, then one <code>display name=new value</code> line per display.</p>
<html:form action="/ViewRemap" enctype="multipart/form-data">
  <input type="hidden" name="viewId" value="<%= viewId %>"/>
  <html:file property="mappingFile"/> <html:submit value="Remap"/>
</html:form>
</body>
</html>
