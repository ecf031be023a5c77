select (select count(*) from {prefix}PositionLog) + (select count(*) from {prefix}ExpenseLog)
