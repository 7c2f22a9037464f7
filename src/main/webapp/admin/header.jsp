<%-- Included at the top of every admin screen: menu link, logout and the Struts messages. --%>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<p><a href="<%= request.getContextPath() %>/Login.do?action=adminPage">Admin menu</a> |
   <a href="<%= request.getContextPath() %>/Login.do?action=logout">Logout</a></p>
<html:errors/>
<html:messages id="msg" message="true"><p class="message"><%= msg %></p></html:messages>
