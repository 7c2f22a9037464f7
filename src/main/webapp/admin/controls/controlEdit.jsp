<%@ page contentType="text/html;charset=UTF-8" %>
<%@ page import="java.util.*,com.brivivan.common.*,com.brivivan.controls.*,com.brivivan.util.OptionUtil" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://displaytag.sf.net" prefix="display" %>
<html>
<head><title>Control</title></head>
<body>
<%@ include file="/admin/header.jsp" %>
<h2>Control</h2>
<bean:define id="cid" name="controlForm" property="controlId" type="java.lang.Integer"/>
<html:form action="/ControlUpdate">
  <html:hidden property="controlId"/>
  <html:hidden property="id"/>
  <table>
    <tr><td>Name</td><td><html:text property="name"/></td></tr>
    <tr><td>Type</td><td><bean:write name="controlForm" property="controlTypeDesc"/>
      <html:hidden property="controlTypeDesc"/></td></tr>
    <tr><td>Category</td><td>
      <html:select property="categoryId">
        <html:options collection="categories" property="id" labelProperty="name"/>
      </html:select>
    </td></tr>
    <tr><td>Graphic</td><td>
      <html:text property="graphic"/> <%= request.getAttribute("graphics") %>
    </td></tr>
    <tr><td>State command</td><td>
      <html:select property="stateCommandId">
        <html:option value="0">(none)</html:option>
        <html:options collection="commands" property="commandId" labelProperty="name"/>
      </html:select>
    </td></tr>
    <tr><td>Force lockstep</td><td><html:checkbox property="forceLockstep" value="true"/></td></tr>
  </table>

  <h3>Commands</h3>
  <display:table name="commands" uid="cmd" class="list" decorator="com.brivivan.admin.displaytag.CommandListDecorator">
    <display:column property="name" title="Name"/>
    <display:column property="command" title="Command" decorator="com.brivivan.admin.displaytag.NullHandler"/>
    <display:column property="hardwareDeviceName" title="Device"/>
    <display:column property="sortOrder" title="Order"/>
    <display:column title="Remove">
      <% Command cmd1 = (Command) pageContext.getAttribute("cmd"); if (cmd1 != null) { %>
      <a href="ControlRemove.do?controlId=<%= cid %>&amp;uniqueCtrlCmdId=<%= cmd1.getUniqueCtrlId() %>">remove</a><% } %>
    </display:column>
  </display:table>
  <p><a href="CommandSelect.do?controlId=<%= cid %>">Add commands</a></p>

  <h3>State determiners</h3>
  <%
    Map<String, String> graphicStates = (Map<String, String>) ((org.apache.struts.action.DynaActionForm) request.getAttribute("controlForm")).get("determinerGraphicState");
  %>
  <display:table name="determiners" uid="det" class="list">
    <% StateDeterminer sd = (StateDeterminer) pageContext.getAttribute("det"); %>
    <display:column property="expectedResponse" title="Expected response"/>
    <display:column property="comparator" title="Comparator"/>
    <display:column property="state" title="State"/>
    <display:column title="Graphic state">
      <% if (sd != null) { String gs = graphicStates.get(String.valueOf(sd.getDeterminerId())); %>
      <input type="text" name="determinerGraphicState(<%= sd.getDeterminerId() %>)" value="<%= gs == null ? "" : gs %>"/><% } %>
    </display:column>
    <display:column title="Actions"><% if (sd != null) { %>
      <a href="ControlDeterminerRetrieve.do?controlId=<%= cid %>&amp;determinerId=<%= sd.getDeterminerId() %>">edit</a>
      <a href="ControlRemove.do?controlId=<%= cid %>&amp;determinerId=<%= sd.getDeterminerId() %>">remove</a><% } %>
    </display:column>
  </display:table>
  <p><a href="DeterminerNew.do?controlId=<%= cid %>">New determiner</a> |
     <a href="DeterminerChoose.do?controlId=<%= cid %>">Add existing determiners</a></p>

<logic:equal name="conditionalControl" value="true">
  <h3>Conditions</h3>
  <%
    List<ControlGroupItem> items = (List<ControlGroupItem>) request.getAttribute("control_group_items");
    List<OptionUtil> conditionals = (List<OptionUtil>) request.getAttribute("conditionals");
    List<OptionUtil> joinTypes = (List<OptionUtil>) request.getAttribute("joinTypes");
  %>
  <table class="list">
    <tr><th>Order</th><th>Join</th><th>Control state</th><th>Comparator</th><th>Value</th><th></th></tr>
    <% for (ControlGroupItem item : items) { int iid = item.getItemId(); %>
    <tr>
      <td><input type="text" size="3" name="conditionalDisplayOrder(<%= iid %>)" value="<%= item.getSortOrder() %>"/></td>
      <td><select name="conditionalDisplayJoinType(<%= iid %>)">
        <% for (OptionUtil o : joinTypes) { %><option value="<%= o.getType() %>"<%= o.getType().equals(item.getJoinType().getType()) ? " selected=\"selected\"" : "" %>><%= o.getDescription() %></option><% } %>
      </select></td>
      <td><%= item.getControlStateName() == null ? "" : item.getControlStateName() %></td>
      <td><select name="conditionalDisplayComparator(<%= iid %>)">
        <% for (OptionUtil o : conditionals) { %><option value="<%= o.getType() %>"<%= o.getType().equals(item.getComparator().getType()) ? " selected=\"selected\"" : "" %>><%= o.getDescription() %></option><% } %>
      </select></td>
      <td><input type="text" name="conditionalDisplayValue(<%= iid %>)" value="<%= item.getCompValue() == null ? "" : item.getCompValue() %>"/></td>
      <td><a href="ConditionalControlDelete.do?controlId=<%= cid %>&amp;controlItemId=<%= iid %>">delete</a></td>
    </tr>
    <% } %>
  </table>
  <p><a href="ConditionalControlListFull.do?controlId=<%= cid %>">Add a condition on a control's state</a> |
     <a href="ConditionalControlCreate.do?controlId=<%= cid %>">Add a condition on a value only</a></p>

  <h3>Action control</h3>
  <logic:present name="execControl">
    <bean:define id="execControl" name="execControl" type="com.brivivan.controls.Control"/>
    <input type="hidden" name="execControlId" value="<%= execControl.getId() %>"/>
    <p>Runs <bean:write name="execControl" property="name"/> with value <html:text property="exeControlValue"/>
       <a href="ConditionalActionControlDelete.do?controlId=<%= cid %>">remove</a></p>
  </logic:present>
  <p><a href="ConditionalActionControlList.do?controlId=<%= cid %>">Choose the action control</a></p>
</logic:equal>

  <p><html:submit value="Save"/> <html:cancel value="Back"/></p>
</html:form>
<p><a href="ControlList.do">Back to the controls</a></p>
</body>
</html>
