<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<html>
<head><title>Theme</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<% String c = request.getContextPath(); %>
<logic:empty name="themeForm" property="themeId"><h1>New theme</h1></logic:empty>
<logic:notEmpty name="themeForm" property="themeId">
  <h1>Theme</h1>
  <form action="<%= c %>/ThemeList.do" method="get">
    <input type="hidden" name="action" value="retrieve"/>
    <input type="hidden" name="themeId" value="<bean:write name="themeForm" property="themeId"/>"/>
    Views of theme
    <select name="filterTheme">
    <logic:iterate id="t" name="themes" type="com.brivivan.view.Theme">
      <option value="<bean:write name="t" property="name"/>"<%= t.getName().equals(((org.apache.struts.action.DynaActionForm) request.getAttribute("themeForm")).get("filterTheme")) ? " selected=\"selected\"" : "" %>><bean:write name="t" property="description"/></option>
    </logic:iterate>
    </select>
    <input type="submit" value="Show"/>
  </form>
</logic:notEmpty>
<html:form action="/ThemeList" method="post">
  <logic:empty name="themeForm" property="themeId"><input type="hidden" name="action" value="create"/></logic:empty>
  <logic:notEmpty name="themeForm" property="themeId"><input type="hidden" name="action" value="update"/></logic:notEmpty>
  <html:hidden property="themeId"/>
  <table>
    <tr><td>Name</td><td><html:text property="name"/></td></tr>
    <tr><td>Description</td><td><html:text property="description"/></td></tr>
    <tr><td>Visible</td><td><html:checkbox property="visible"/></td></tr>
    <tr><td>User created</td><td><html:checkbox property="userCreated"/></td></tr>
    <tr><td>Default theme</td><td><html:checkbox property="defaultTheme"/></td></tr>
    <tr><td>Location override</td><td><html:text property="locationOverride"/></td></tr>
    <logic:present name="views">
    <tr><td>Default view</td><td>
      <html:select property="defaultView">
        <html:option value="0">(none)</html:option>
        <html:options collection="views" property="id" labelProperty="name"/>
      </html:select>
    </td></tr>
    </logic:present>
    <tr><td></td><td><html:submit value="Save"/></td></tr>
  </table>
</html:form>
<logic:present name="views">
<h2>Views</h2>
<ul class="views">
<logic:iterate id="view" name="views" type="com.brivivan.view.View">
  <li><%= view.getId() %> <bean:write name="view" property="name"/></li>
</logic:iterate>
</ul>
</logic:present>
<p><a href="<%= c %>/ThemeList.do">Back to the themes</a></p>
</body>
</html>
