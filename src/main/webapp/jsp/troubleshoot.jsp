<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>troubleshoot</title></head>
<body>
<h1>troubleshoot</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
