delete from {prefix}ExpenseRecordAttribute
where expenseRecId in (select expenseRecId from {prefix}ExpenseLogRecord where expenseLogId = {expenseLogId})
