<%-- /Brivivan shows the login page. --%>
<% response.sendRedirect(request.getContextPath() + "/Login.do"); %>
