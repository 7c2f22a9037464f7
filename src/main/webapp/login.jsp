<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<html>
<head><title>Brivivan Login</title></head>
<body>
<h1>Brivivan</h1>
<html:errors/>
<html:form action="/Login" focus="username">
  <input type="hidden" name="action" value="verifyIdentity"/>
  <table>
    <tr><td>User name</td><td><html:text property="username"/></td></tr>
    <tr><td>Password</td><td><html:password property="password" redisplay="false"/></td></tr>
    <tr><td>Theme</td><td>
      <html:select property="theme">
        <html:option value="admin">Administration</html:option>
        <logic:present name="themesAvailable" scope="application">
          <html:options collection="themesAvailable" property="name" labelProperty="description"/>
        </logic:present>
      </html:select>
    </td></tr>
    <tr><td></td><td><label><html:checkbox property="themeCookie" value="storeTheme"/> store theme</label></td></tr>
    <tr><td></td><td><html:submit value="Login"/></td></tr>
  </table>
</html:form>
</body>
</html>
