select count(*) as n, total(amount) as otherExpenses
from {prefix}ExpenseRecord
where date(dateTime, 'localtime') = '{date}'
