<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>showDiscoveryPage</title></head>
<body>
<h1>showDiscoveryPage</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
