<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>SetUpWizard</title></head>
<body>
<h1>SetUpWizard</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
