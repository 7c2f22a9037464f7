<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<html>
<head><title>Response masks</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h1>Response masks</h1>
<p><a href="ResponseMaskNew.do">New response mask</a></p>
<display:table name="maskList" id="row" requestURI="ResponseMaskList.do">
  <display:column property="responseKey" title="Response key" href="ResponseMaskRetrieve.do" paramId="responseId" paramProperty="responseId"/>
  <display:column property="mask" title="Mask"/>
  <display:column title="">
    <a href="ResponseMaskDelete.do?id=<bean:write name="row" property="responseId"/>">Delete</a>
  </display:column>
</display:table>
</body>
</html>
