<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>addNewCredential</title></head>
<body>
<h1>addNewCredential</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
