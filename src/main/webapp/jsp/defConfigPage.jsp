<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>defConfigPage</title></head>
<body>
<h1>defConfigPage</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
