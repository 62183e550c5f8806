<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>integrationpage</title></head>
<body>
<h1>integrationpage</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
