<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>Brivivan Administration</title></head>
<body>
<h1>Brivivan Administration</h1>
<% String c = request.getContextPath(); %>
<ul>
  <li>Devices: <a href="<%= c %>/HardwareList.do">Hardware devices</a>,
      <a href="<%= c %>/ResponseMaskList.do">Response masks</a></li>
  <li>Commands: <a href="<%= c %>/CategoryList.do">Command categories</a>,
      <a href="<%= c %>/CommandList.do">Commands</a></li>
  <li>Controls: <a href="<%= c %>/ControlCategoryList.do">Control categories</a>,
      <a href="<%= c %>/ControlList.do">Controls</a>,
      <a href="<%= c %>/DeterminerList.do">State determiners</a></li>
  <li>Views: <a href="<%= c %>/ViewList.do">Views</a>,
      <a href="<%= c %>/DisplayObjectList.do">Display objects</a>,
      <a href="<%= c %>/FlashList.do">Flash templates</a></li>
  <li>Themes: <a href="<%= c %>/ThemeList.do">Themes</a>,
      <a href="<%= c %>/ThemeUploadForm.do">Upload a theme</a></li>
  <li>Timers: <a href="<%= c %>/TimerList.do">Timers</a></li>
  <li>Imports: <a href="<%= c %>/MfgUploadForm.do">Manufacturer configuration file</a>,
      <a href="<%= c %>/CCFUploadForm.do">Pronto CCF file</a>,
      <a href="<%= c %>/UploadManagerList.do">Upload manager</a></li>
  <li>Configuration: <a href="<%= c %>/XmlImportExportForm.do">Export / import XML</a></li>
  <li>System: <a href="<%= c %>/PropertiesList.do">Properties and trusted IPs</a>,
      <a href="<%= c %>/MaintenanceRetrieve.do">Maintenance</a>,
      <a href="<%= c %>/CommlogList.do">Communication log</a></li>
  <li><a href="<%= c %>/Login.do?action=mainPage">User pages</a> |
      <a href="<%= c %>/Login.do?action=logout">Logout</a></li>
</ul>
</body>
</html>
